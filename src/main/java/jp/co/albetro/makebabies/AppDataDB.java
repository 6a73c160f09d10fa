/*
 * Keeps one string in a table with a single TEXT column. setData clears the table with deleteAll
 * and then inserts the value. getData returns the first row's value, or an empty string when no
 * row exists or reading fails. MainActivity opens the adapter before each call and closes it
 * afterwards.
 */
package jp.co.albetro.makebabies;

import android.content.ContentValues;

import jp.co.albetro.faceapp.common.Data.DB.Base.BaseCursor;
import jp.co.albetro.faceapp.common.Data.DB.Base.DBAdapter;

public class AppDataDB extends DBAdapter {

    public AppDataDB(){
        super(App.getAppContext(), "makebabies_app_data", new String[]{
                "data"
        }, new String[]{
                "TEXT"
        });
    }

    public void setData(final String data){
        deleteAll();

        ContentValues initialValues = new ContentValues();
        initialValues.put("data", data);
        insert(initialValues);
    }
    public String getData(){
        String ret = "";
        try{
            BaseCursor cursor = selectAll();

            while (cursor.moveToNext()) {
                ret = cursor.getString("data");
                break;
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }
}
