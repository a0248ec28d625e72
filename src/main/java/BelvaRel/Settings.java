/*
 * Holds the connection, polling and protocol options of the current server configuration and keeps
 * them in MIDP record stores. The store BelvaRelConf holds ConfList as record 1. Each
 * configuration has its own store, BelvaRelData followed by its name, with fifteen string records
 * in a fixed ID order. Saving deletes and recreates a store, then appends values in order, so the
 * record IDs of a fresh store line up with the nId constants. Loading reads each ID back and
 * parses numbers, using defaults when parsing fails. The read and write helpers both use the
 * shared rs field, which the calling method must open first.
 */
package BelvaRel;

import java.util.TimeZone;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Settings
{
     /**
      * Names of the saved configurations separated by '|', as split by SelectServerDlg.
      */
     public String ConfList = new String();
     public String ConfigName = new String();
     public String ServerName = new String();
     public int nServerPort = nDefServerPort;
     public String UserName = new String();
     public String Password = new String();
     public int nDefTimeout = nDefaultTimeout;
     public int nDefPollTime = nDefaultPollTime;
     public int nMaxListSize = nDefMaxListSize;
     /**
      * Offset from GMT in minutes.
      */
     public int nGMTTimeDiff = nDefGMTTimeDiff;
     public int nDefMonitorsScreenPollTime = nDefaultMonitorsScreenPollTime;
     public int nMaxErrors = nDefMaxErrors;

     public int bUseCompressor = 0;         // Compressing disabled
     public int bUseEncryptor = 0;          // Runtime Encrypting disabled
     public int nSealing = 0;               // Sealing disabled
     public int nDeviceType = 0;

     //Data base defines

     private static final String DBLISTSERVER = "BelvaRelConf";
     private static final String DBNAME = "BelvaRelData";
     /**
      * Each ID must equal the position of its value in the write sequence of SaveSettings. A new
      * field needs a matching ID and write at the same position.
      */
     private static final int nIdServerAddress = 1;
     private static final int nIdUserName = 2;
     private static final int nIdPassword = 3;
     private static final int nIdDefTimeout = 4;
     private static final int nIdDefPollTime = 5;
     private static final int nIdServerPort = 6;
     private static final int nIdMaxListSize = 7;
     private static final int nIdUseCompressor = 8;
     private static final int nIdUseEncryptor = 9;
     private static final int nIdUseSealer = 10;
     private static final int nIdGMTTimeDiff = 11;
     private static final int nIdDeviceType = 12;
     private static final int nIdDefMonitorsScreenPollTime = 13;
     private static final int nIdDefMaxErrors = 14;
     private static final int nIdConfigName = 15;
     private static final int nDefaultTimeout = 15000;
     private static final int nDefaultPollTime = 10;
     private static final int nDefMaxListSize = 100;
     private static final int nDefServerPort = 12233;
     /**
      * Static and not final, because ResetValues sets it from the device time zone for all
      * instances.
      */
     private static int nDefGMTTimeDiff = 0;
     private static final int nDefaultMonitorsScreenPollTime = 1500;
     private static int nDefMaxErrors = 3;


     /**
      * Defaults come first, so a missing store still leaves usable values. The configuration list
      * is loaded before the settings of the unnamed store BelvaRelData.
      */
     public Settings()
     {
          ResetValues();   // Default values
          LoadConfigurations();
          LoadSettings();
     }

     /**
      * Leaves UserName, Password, ConfigName and ConfList unchanged.
      */
     public void ResetValues()
     {
          ServerName = "Enter server name here";
          nServerPort = nDefServerPort;
          nDefTimeout = nDefaultTimeout;
          nDefPollTime = nDefaultPollTime;
          nMaxListSize = nDefMaxListSize;
          bUseCompressor = 0;         // Compressing disabled
          bUseEncryptor = 0;           // Runtime Encrypting disabled
          nSealing = 0;                // Sealing disabled
          nDeviceType = 0;
          // Converts the raw offset from milliseconds to minutes. For example 3600000 / 1000 / 60
          // = 60. Daylight saving is not included.
          nDefGMTTimeDiff = TimeZone.getDefault().getRawOffset() / 1000 / 60;
          nGMTTimeDiff = nDefGMTTimeDiff;
          nDefMonitorsScreenPollTime = nDefaultMonitorsScreenPollTime;
          nMaxErrors = nDefMaxErrors;
     }

     private RecordStore rs = null;

     /**
      * Reads record nId from rs into a buffer one byte larger than the record and builds the
      * string from its first nSize bytes. It returns "" if rs is null or the record is missing or
      * unreadable.
      */
     public String ReadStringValue(int nId)
     {
          String ret = "";
          if (rs != null)
          {
               try
               {
                    int nSize = rs.getRecordSize(nId);
                    byte[] data = new byte[nSize + 1];
                    rs.getRecord(nId, data, 0);
                    ret = new String(data, 0, nSize);
               }
               catch (ArrayIndexOutOfBoundsException e)
               {
               }
               catch (InvalidRecordIDException e)
               {
               }
               catch (RecordStoreNotOpenException e)
               {
               }
               catch (RecordStoreException e)
               {
               }
          }
          return ret;
     }

     /**
      * Appends value as the next record of rs. A null value is written as a space and deleted at
      * once, so its record ID is consumed and the following values keep their IDs. For example, a
      * null UserName leaves ID 2 absent, Password still lands at ID 3, and reading ID 2 returns
      * "".
      */
     public boolean WriteStringValue(String value)
     {
          boolean bRet = false;
          boolean bDeleteRecord = false;
          if (value == null || value ==  "")
          {
          	value  = " ";
          	bDeleteRecord = true;
          }
          if (rs != null)
          {
               try
               {
                    byte[] rec = value.getBytes();

                    int nRet = rs.addRecord(rec, 0, rec.length);
                    if (bDeleteRecord)
                    	rs.deleteRecord(nRet);
                    bRet = true;
               }
               catch (ArrayIndexOutOfBoundsException e)
               {
               }
               catch (InvalidRecordIDException e)
               {
               }
               catch (RecordStoreNotOpenException e)
               {
               }
               catch (RecordStoreException e)
               {
               }
          }
          return bRet;
     }

  /**
   * An empty suffix selects the default store, BelvaRelData.
   */
  public boolean SaveSettings()
  {
  	return SaveSettings("");
  }
  
  /**
   * Deleting first means the reopened store is new and numbers its records from 1. The writes
   * below then fill IDs 1 to 15 in order. It returns false only on open or close errors; the
   * results of the individual writes are not checked.
   */
  public boolean SaveSettings(String confName)
  {
    try
    {
        // delete all records.
        RecordStore.deleteRecordStore(DBNAME+confName);
    }
    catch (Exception e)
    {
        //This exception is ignored !!!
    }

        try
        {
            rs = RecordStore.openRecordStore(DBNAME+confName, true);
            //Write records one by one, in record id order
            WriteStringValue(ServerName);           //1
            WriteStringValue(UserName);             //2
            WriteStringValue(Password);             //3
            WriteStringValue(String.valueOf(nDefTimeout));             //4
            WriteStringValue(String.valueOf(nDefPollTime));             //5
            WriteStringValue(String.valueOf(nServerPort));           //6
            WriteStringValue(String.valueOf(nMaxListSize));         //7
            WriteStringValue(String.valueOf(bUseCompressor));        //8
            WriteStringValue(String.valueOf(bUseEncryptor));          //9
            WriteStringValue(String.valueOf(nSealing));               //10
            WriteStringValue(String.valueOf(nGMTTimeDiff));             //11
            WriteStringValue(String.valueOf(nDeviceType));               //12
            WriteStringValue(String.valueOf(nDefMonitorsScreenPollTime));   //13
            WriteStringValue(String.valueOf(nMaxErrors));               //14
            WriteStringValue(ConfigName);               //15
            rs.closeRecordStore();
        }
        catch (RecordStoreNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
            return false;
        }

     return true;
  
  }

  public boolean LoadSettings()
  {
  	return LoadSettings("");
  }

  /**
   * A missing store resets to defaults and returns false. A missing or unreadable string record
   * becomes "". Each numeric record that fails to parse falls back on its own.
   */
  public boolean LoadSettings(String confName)
  {
    try
    {
        rs = RecordStore.openRecordStore(DBNAME+confName, false);
    }
    catch (RecordStoreNotFoundException e)
    {
        ResetValues();
        return false;
    }
    catch (RecordStoreException e)
    {
        e.printStackTrace();
        return false;
    }
    try
    {
        ServerName = ReadStringValue(nIdServerAddress);
        UserName = ReadStringValue(nIdUserName);
        Password = ReadStringValue(nIdPassword);
        String tmp = ReadStringValue(nIdDefTimeout);
        try
        {
            nDefTimeout = Integer.parseInt(tmp);
        }
        catch(Exception ex)
        {
            nDefTimeout = nDefaultTimeout;
        }
        tmp = ReadStringValue(nIdDefPollTime);
        try
        {
            nDefPollTime = Integer.parseInt(tmp);
        }
        catch(Exception ex)
        {
            nDefPollTime = nDefaultPollTime;
        }
        tmp = ReadStringValue(nIdServerPort);
        try
        {
            nServerPort = Integer.parseInt(tmp);
        }
        catch(Exception ex)
        {
            nServerPort = nDefServerPort;
        }
        tmp = ReadStringValue(nIdMaxListSize);
        try
        {
            nMaxListSize = Integer.parseInt(tmp);
        }
        catch(Exception ex)
        {
            nMaxListSize = nDefMaxListSize;
        }
        tmp = ReadStringValue(nIdUseCompressor);
        try
        {
            bUseCompressor = Integer.parseInt(tmp);
        }
        catch(Exception ex)
        {
            bUseCompressor = 0;
        }
        tmp = ReadStringValue(nIdUseEncryptor);
        try
        {
            bUseEncryptor = Integer.parseInt(tmp);
        }
        catch(Exception ex)
        {
            bUseEncryptor = 0;
        }
        tmp = ReadStringValue(nIdUseSealer);
        try
        {
            nSealing = Integer.parseInt(tmp);
        }
        catch(Exception ex)
        {
            nSealing = 0;
        }
        tmp = ReadStringValue(nIdGMTTimeDiff);
        try
        {
            nGMTTimeDiff = Integer.parseInt(tmp);
        }
        catch(Exception ex)
        {
            // Falls back to 0, not to the device time-zone offset that ResetValues uses.
            nGMTTimeDiff = 0;
        }
        tmp = ReadStringValue(nIdDeviceType);
        try
        {
            nDeviceType = Integer.parseInt(tmp);
        }
        catch(Exception ex)
        {
            nDeviceType = 0;
        }
        tmp = ReadStringValue(nIdDefMonitorsScreenPollTime);
        try
        {
            nDefMonitorsScreenPollTime = Integer.parseInt(tmp);
        }
        catch(Exception ex)
        {
            nDefMonitorsScreenPollTime = nDefaultMonitorsScreenPollTime;
        }
        tmp = ReadStringValue(nIdDefMaxErrors);
        try
        {
            nMaxErrors = Integer.parseInt(tmp);
        }
        catch(Exception ex)
        {
            nMaxErrors = nDefMaxErrors;
        }
        ConfigName = ReadStringValue(nIdConfigName);
        rs.closeRecordStore();
        return true;
    }
    catch (RecordStoreNotFoundException e)
    {
    }
    catch (RecordStoreException e)
    {
        e.printStackTrace();
        return false;
    }
    // Reached only when a RecordStoreNotFoundException occurs after the store was opened.
    return false;
  } 

  /**
   * Loads ConfList from record 1 of the list store. If that store does not exist, it resets the
   * other settings to defaults and leaves ConfList unchanged.
   */
  public boolean LoadConfigurations() 
  {
    try
    {
        rs = RecordStore.openRecordStore(DBLISTSERVER, false);
    }
    catch (RecordStoreNotFoundException e)
    {
        ResetValues();
        return false;
    }
    catch (RecordStoreException e)
    {
        e.printStackTrace();
        return false;
    }
    try
    {
        ConfList = ReadStringValue(1);
        rs.closeRecordStore();
        return true;
    }
    catch (RecordStoreNotFoundException e)
    {
    }
    catch (RecordStoreException e)
    {
        e.printStackTrace();
        return false;
    }
    return false;
  } 

  /**
   * Rewrites the list store from the current ConfList, then saves the current settings under
   * confName. The caller must already have added the name to ConfList. If the list store cannot be
   * written, the settings are not saved.
   */
  public boolean SaveConfiguration(String confName) 
  {
    try
    {
        // delete all records.
        RecordStore.deleteRecordStore(DBLISTSERVER);
    }
    catch (Exception e)
    {
        //This exception is ignored !!!
    }
    
    try
    {
        rs = RecordStore.openRecordStore(DBLISTSERVER, true);
        WriteStringValue(ConfList);         	//1
        rs.closeRecordStore();
    }
    catch (RecordStoreNotFoundException e)
    {
        e.printStackTrace();
        return false;
    }
    catch (RecordStoreException e)
    {
        e.printStackTrace();
        return false;
    }
	
    return SaveSettings(confName);
  } 

   /**
    * Deletes the store of confName and rewrites the list store from ConfList, so the caller must
    * remove the name from ConfList first. Errors while deleting, such as a store that does not
    * exist, are ignored.
    */
   public boolean RemoveConfiguration(String confName)
   {
    try
    {
        // delete all records.
        RecordStore.deleteRecordStore(DBNAME+confName);
    }
    catch (Exception e)
    {
    }

    try
    {
        // delete record list
        RecordStore.deleteRecordStore(DBLISTSERVER);
    }
    catch (Exception e)
    {
    }
    
    try
    {
        // Recreated from scratch so that ConfList sits again at record 1, where LoadConfigurations
        // reads it.
        rs = RecordStore.openRecordStore(DBLISTSERVER, true);
        WriteStringValue(ConfList);         	//1
        rs.closeRecordStore();
        return true;
    }
    catch (RecordStoreNotFoundException e)
    {
        e.printStackTrace();
        return false;
    }
    catch (RecordStoreException e)
    {
        e.printStackTrace();
        return false;
    }
    
   } 

}
