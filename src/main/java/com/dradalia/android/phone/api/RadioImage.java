package com.dradalia.android.phone.api;

import java.io.Serializable;

/**
 * This class is used to present the Radio Image; The radio image representation
 * contain three items : Density string : high Density string : medium Density
 * string : low Density
 */
public class RadioImage implements Serializable {

    private static final long serialVersionUID = 6148587067355564619L;
    /** pic in high density */
    public String hdpiUrl = "";
    /** pic in medium density */
    public String mdpiUrl = "";
    /** pic in low density */
    public String ldpiUrl = "";

}
