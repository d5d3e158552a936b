package com.dradalia.android.phone.api;

import java.io.Serializable;

/**
 * This class is used to present the owner information
 */

public class Owner implements Serializable {

    private static final long serialVersionUID = -1675795127833537070L;
    public String id ;
    public String name;
    public int status;
    public int lastUpdate;

}
