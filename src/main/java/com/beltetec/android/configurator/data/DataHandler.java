/*
 * Keeps app settings and firmware records for the whole process. Login data and an auth token live
 * in the private "settings" preferences, firmware rows live in a Room database, and firmware
 * descriptions are also kept in an in-memory list. getInstance provides the single shared object.
 * The list and the database are independent, so clearing or filling one never touches the other.
 */
package com.beltetec.android.configurator.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.room.Room;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataHandler {

    private static final String TAG = "DataHandler";

    /**
     * getInstance creates this lazily from the application context, so it does not hold on to a
     * particular Activity.
     */
    private static DataHandler instance = null;

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;
    private final FirmwareDao firmwareDao;

    private final ArrayList<FirmwareInfo> firmwareCache;


    private DataHandler(Context context)
    {
        this.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.editor = preferences.edit();
        // allowMainThreadQueries lets every DAO call below run synchronously on the calling
        // thread, including the UI thread.
        AppDatabase db = Room.databaseBuilder(context, AppDatabase.class, "database-instant").allowMainThreadQueries().build();
        this.firmwareDao = db.getFirmwareDao();
        this.firmwareCache = new ArrayList<>();
    }

    public static DataHandler getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DataHandler(context.getApplicationContext());
        }

        return instance;
    }

    // Parses a colon separated hex address such as "AA:BB:CC:DD:EE:FF"
    private long parseMacAddress(String address)
    {
        String s = "";
        for ( String s1 : address.split(":") )
        {
            s += s1;
        }
        // For example, "01:02:03:04:05:06" joins to "010203040506" and parses to 0x010203040506.
        // Non-hex text, or a value above Long.MAX_VALUE, throws NumberFormatException.
        return Long.parseLong(s, 16);
    }

    // Formats a 48-bit value as a colon separated hex address; empty unless it has 12 hex digits
    private String formatMacAddress(long address)
    {
        String s = Long.toHexString(address);

        if ( s.length() == 12 )
        {
            // The regex puts a colon after every pair, which leaves a trailing colon that
            // substring(0, 17) removes. A value with a zero top byte, such as 0x010203040506,
            // prints as 11 digits and so yields an empty string.
            String s1 = s.replaceAll("(.{2})", "$1:").substring(0, 17);
            return s1.toUpperCase(Locale.getDefault());
        }
        else
        {
            return "";
        }
    }

    public String getAuthToken()
    {
        Log.v(TAG, "getAuthToken()");
        return this.preferences.getString("auth_token", "");
    }

    public FirmwareInfo findFirmware(String id)
    {
        for ( FirmwareInfo fw : firmwareCache )
        {
            // Returns the first cached entry with this id, or null when none matches. Every cached
            // entry needs a non-null id for this comparison.
            if ( fw.id.equals(id) )
            {
                return fw;
            }
        }
        return null;
    }

    public String getPassword()
    {
        Log.v(TAG, "getPassword");
        return this.preferences.getString("user_password", "");
    }

    public String getUsername() {
        Log.v(TAG, "getUsername");
        return this.preferences.getString("user_account", "");
    }

    public boolean setAuthToken(String token)
    {
        Log.v(TAG, "setAuthToken()");
        this.editor.putString("auth_token", token);
        // commit writes synchronously and returns whether the write succeeded.
        return this.editor.commit();
    }

    public void addFirmware(FirmwareInfo zip)
    {
        for ( FirmwareInfo entry : firmwareCache )
        {
            // An entry with the same id is already cached, so the new one is dropped and the first
            // version stays.
            if ( entry.id.equals(zip.id) )
            {
                return;
            }
        }
        firmwareCache.add(zip);
    }


    public boolean setUserCredentials(String account, String password)
    {
        Log.v(TAG, "setUserCredentials(" + account + ")");
        this.editor.putString("user_account", account);
        this.editor.putString("user_password", password);
        return this.editor.commit();
    }

    public void clearFirmwares()
    {
        firmwareCache.clear();
    }

    public void clearDatabase()
    {
        this.firmwareDao.deleteAll();
    }

    public int getFirmwareCount()
    {
        // This loads every row just to count them.
        return this.firmwareDao.getAll().size();
    }

    public List<FirmwareZip> getFirmwareZips()
    {
        return this.firmwareDao.getAll();
    }

    public ArrayList<FirmwareInfo> getFirmwareCache()
    {
        // The live list is returned, so changes a caller makes alter the cache itself.
        return this.firmwareCache;
    }

    public void insertFirmware(FirmwareZip firmwareZip)
    {
        this.firmwareDao.insertOrReplace(firmwareZip);
    }

}
