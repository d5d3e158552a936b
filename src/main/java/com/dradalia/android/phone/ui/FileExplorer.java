/*
 * A list screen for browsing the file system and picking a file whose extension is in an allowed
 * set. onCreate reads a start path and a JSON array of extensions from the intent. getFileDir
 * rebuilds the rows for one directory from navigation rows, subdirectories and matching files,
 * sorts them and binds them to the list. Tapping a directory row calls getFileDir again, and
 * tapping a file row returns its path and name with RESULT_OK and finishes.
 */
package com.dradalia.android.phone.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dradalia.android.phone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class FileExplorer extends ListActivity {
    
    /**
     * Browsing starts at, and falls back to, the external storage root; DATA_PATH is offered as a
     * second root reachable from it.
     */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath();
    public static final String DATA_PATH = Environment.getDataDirectory().getPath() + "/HWUserData";
    
    /**
     * Rows for the current directory, each a map with icon, name, path and isFile, where isFile is
     * "0" for directories and navigation rows and "1" for files.
     */
    private List<Map<String,Object>> m_list;  
    /**
     * Lower-cased extensions without the dot; while null, no files are listed, only directories.
     */
    private Set<String> extType=null;
    /**
     * Points at the live instance from onCreate until finish clears it.
     */
    public static FileExplorer s_fileExplorer = null;
    public boolean m_bInstalled = false;
    private String TAG = "FileExplorer";

    @Override
    public void finish() {
        s_fileExplorer = null;
        super.finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_file);
        s_fileExplorer = this;
        extType = null;
        
        Bundle bundle=this.getIntent().getExtras();
        String str=null,strType=null;
        if(bundle!=null) {
            str = bundle.getString("path");
            strType = bundle.getString("type");
            try {
                // The type extra is parsed as a JSON array of extension strings; if parsing fails,
                // the path extra is ignored and the root is listed with no extension set.
                JSONArray jsonarray = new JSONArray(strType);
                HashSet<String> hashset = new HashSet<String>(jsonarray.length());
                for (int i = 0, len = jsonarray.length(); i < len; i++) {
                    Log.d(TAG, "---jsonarray.getString---[" + i + "]" + jsonarray.getString(i).toLowerCase());
                    hashset.add(jsonarray.getString(i).toLowerCase());
                }
                this.extType = hashset;
                if (str != null) {
                    getFileDir(str);
                } else {
                    this.getFileDir(ROOT_PATH);
                }
            } catch (Exception e) {
                e.printStackTrace();
                getFileDir(ROOT_PATH);
            }
        } else {
            this.getFileDir(ROOT_PATH);
        }
    }

 
    @SuppressWarnings("unchecked")
    @Override 
    protected void onListItemClick(ListView l, View v, int position, long id) { 
        Map<String,Object> map=m_list.get(position); 
        // Directory and navigation rows reload the list in place, and the activity stays open.
        if(((String)map.get("isFile")).equals("0")) { 
            getFileDir((String)map.get("path")); 
        } else { 
            Log.d("onListItemClick", "path:"+map.get("path") + " name:" + map.get("name"));
            Intent data = new Intent();
            data.putExtra("path", (String)map.get("path"));
            data.putExtra("name", (String)map.get("name"));
            setResult(RESULT_OK, data);
            finish();
        } 
    } 

    private void getFileDir(String filePath) { 
        Log.d("getFileDir", "filePath:"+filePath);
        File temp=new File(filePath);  
        // A file path leaves the current list untouched, and a path that does not exist is
        // replaced by the storage root.
        if (temp.isFile()) return;
        if(!temp.exists()) {
            temp = new File(ROOT_PATH);
        }
        Log.d("getFileDir", "filePath2:"+temp.getPath());
        File[] fileOfArray=temp.listFiles(); 
        // an unreadable directory yields no entries
        if (fileOfArray == null) {
            fileOfArray = new File[0];
        }
        m_list=new ArrayList<Map<String,Object>>();
        
        Log.d("getFileDir", "----arrayoffile--length--" + fileOfArray.length);
        // The first row is for navigation: at the storage root it jumps to DATA_PATH if that
        // exists, at DATA_PATH it jumps back to the root, and elsewhere it is ".." pointing at the
        // parent directory.
        if (temp.getPath().equals(ROOT_PATH)) {
            if (new File(DATA_PATH).exists()) {
                Map<String,Object> map=new HashMap<String,Object>();
                map.put("icon", R.drawable.folder_back);
                map.put("name", "... To Data Dir");
                map.put("path", DATA_PATH);
                map.put("isFile", "0");
                m_list.add(map);
            }
        } else if (temp.getPath().equals(DATA_PATH)) {
            if (new File(ROOT_PATH).exists()) {
                Map<String,Object> map=new HashMap<String,Object>();
                map.put("icon", R.drawable.folder_back);
                map.put("name", "... To SDCard Dir");
                map.put("path", ROOT_PATH);
                map.put("isFile", "0");
                m_list.add(map);
            }
        } else {
            Map<String,Object> map=new HashMap<String,Object>();
            map.put("icon", R.drawable.folder_back);
            map.put("name", "..");
            map.put("path", temp.getParent());
            map.put("isFile", "0");
            m_list.add(map);
        }
        for(int i=0;i<fileOfArray.length;i++) {
            // Hidden entries are skipped, and a directory is listed regardless of the extension
            // set.
            if(fileOfArray[i].isDirectory()&&!fileOfArray[i].isHidden()) { 
                Map<String,Object> map=new HashMap<String,Object>(); 
                map.put("icon", R.drawable.folder); 
                map.put("name", fileOfArray[i].getName()); 
                map.put("path", fileOfArray[i].getPath());
                map.put("isFile", "0");
                m_list.add(map);
            }
            if(fileOfArray[i].isFile()&&!fileOfArray[i].isHidden()) {
                // The extension is the text after the last dot, so "Song.MP3" gives "MP3", matched
                // as "mp3"; a name with no dot yields the whole name, since lastIndexOf returns
                // -1.
                String filetype = fileOfArray[i].getName().substring(fileOfArray[i].getName().lastIndexOf('.') + 1, fileOfArray[i].getName().length());
                if (extType != null && extType.contains(filetype.toLowerCase())) { 
                    Map<String,Object> map=new HashMap<String,Object>();
                    map.put("icon", R.drawable.widget); 
                    map.put("name", fileOfArray[i].getName());
                    map.put("path", fileOfArray[i].getPath());
                    map.put("isFile", "1");
                    m_list.add(map);
                }
            }
        } 
        // The jump rows are marked "0" but not named "..", so sorting places them among the
        // directories by name.
        FileNameComparator c = new FileNameComparator();
        Collections.sort(m_list, c);
        // Only icon and name are bound to the row layout; path and isFile stay in the maps for the
        // click handler.
        String[] from=new String[]{"icon","name"};
        int[] to=new int[]{R.id.icon,R.id.file_name}; 
        
        SimpleAdapter adapter=new SimpleAdapter(this,m_list,R.layout.files_list,from,to);
        // The title shows the directory actually listed, which is the root when the requested path
        // did not exist.
        setTitle(temp.getPath());
        setListAdapter(adapter);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    // ".." first, then directories before files, then by name ignoring case
    public class FileNameComparator implements Comparator {

        @SuppressWarnings("unchecked")
        @Override
        public int compare(Object arg0, Object arg1) {
            Map<String,Object> firstParam = (Map)arg0;
            Map<String,Object> secondParam = (Map)arg1;
            String name1 = (String)firstParam.get("name");
            String name2 = (String)secondParam.get("name");
            String isFile1 = (String)firstParam.get("isFile");
            String isFile2 = (String)secondParam.get("isFile");
            int ret;
            if(name1.equals("..")){
                ret = -1;
            } else if(name2.equals("..")){
                ret = 1;
            } else {
                // The isFile strings compare "0" before "1", which is what puts directories ahead
                // of files.
                ret = isFile1.compareTo(isFile2);
                if(ret==0){
                    ret = name1.compareToIgnoreCase(name2);
                }
            }
            return ret;
        }

    }

}
