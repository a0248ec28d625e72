/*
 * Lets the user type a variable name or pick one from a list fetched from the server, and stores
 * the accepted name for next time. At construction the dialog registers itself as the instance's
 * notify proc. The field starts from CurrVarName, or from the stored name if that is empty. "Get
 * My Variable List" shows the cached VariableArray at once, or sends a list request and shows a
 * wait dialog. The reply, message code 1005, fills VariableArray and opens the list dialog. When
 * that list dialog closes, dialogDismissed copies the pick into the text field. At most one child
 * dialog is open at a time, since the command is ignored while either child reference is set.
 */
package BelvaRel;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.quarolio.MsgConnectME.MCBase.MCMessage;
import org.quarolio.MsgConnectME.MCBase.MCNotifyProc;

public class SelectVariableDialog extends Dialog implements MCNotifyProc, DialogListener, CommandListener
{
     private BelvaRel_2 instance;

     public String VariableName;
     public static final int YES = 0;
     public static final int NO = 1;
     /**
      * Record store used only by this dialog, holding the last accepted name as record 1.
      */
     private static final String DBNAME = "LastVariable";

     public SelectVariableDialog(Display disp, BelvaRel_2 Instance)
     {
          this(disp, Instance, null, null, null);
     }

     public SelectVariableDialog(Display disp, BelvaRel_2 Instance, String title,
               String yesLabel, String noLabel)
     {
          super(disp);

          instance = Instance;
          // Registers this dialog so the reply to SendGetVariableList, sent from commandAction,
          // reaches notifyProc.
          instance.SetNotifyProc(this);
          VariableName = instance.CurrVarName;

          if (VariableName == null || VariableName.length() == 0)
          {
               // Only falls back to the stored name when no current name exists. A missing store
               // leaves VariableName unchanged.
               ReadStoredString();
          }

          if (yesLabel == null)
          {
               yesLabel = "OK";
          }
          if (noLabel == null)
          {
               noLabel = "Cancel";
          }
          yesCommand = new Command(yesLabel, Command.OK, 1);
          noCommand = new Command(noLabel, Command.CANCEL, 1);
          // A SCREEN command with lower priority than OK and Cancel, so it is typically placed in
          // the menu.
          GetListVar = new Command("Get My Variable List...", Command.SCREEN, 2);
          if (title == null)
          {
               title = "Select Variable";
          }

          form = new Form(title);
          form.setCommandListener(this);
          form.addCommand(yesCommand);
          form.addCommand(noCommand);
          form.addCommand(GetListVar);

          try
          {
               jbInit();
          }
          catch(Exception e)
          {
               e.printStackTrace();
          }

          // variableNameField is created by jbInit, so this must run after it.
          variableNameField.setLabel("Variable Name");
          if (VariableName != null)
          {
                variableNameField.setString(VariableName);
          }


     }

     public void dialogDismissed(Dialog d, int code)
     {
          // Re-registers every time a child dialog closes, so later server messages are again
          // delivered to this dialog.
          instance.SetNotifyProc(this);
          if (d == SelectVariableListdlg)
          {
               // After Cancel, or with nothing selected, the list dialog's VariableName is still
               // null, and the name typed before stays.
               if (SelectVariableListdlg.VariableName != null)
               {
                    VariableName = SelectVariableListdlg.VariableName;
                    variableNameField.setString(VariableName);
               }
               // Clearing the reference lets the Get list command, guarded in commandAction, open
               // a child again.
               SelectVariableListdlg = null;
          }
          if (d == LongOperationDialog)
                LongOperationDialog = null;
     }

    public void notifyProc(Object userData, MCMessage msg)
    {
        // Only code 1005 is handled; every other message is ignored.
        switch (msg.getMsgCode())
        {
          case 1005:
               {
                 if (msg.getResult() == 5)
                 {
                   // Server busy: request the list again
                   instance.SendGetVariableList(null);

                   if (LongOperationDialog != null)
                     LongOperationDialog.messageItem.setLabel("Server is still processing...");

                 }
                 else if (msg.getResult() == 1)
                 {
                   if (LongOperationDialog != null)
                     LongOperationDialog.messageItem.setLabel("Filling Variable List...");

                   // The vector is created on first use. Parsed entries are appended to whatever
                   // it already holds.
                   if (instance.VariableArray == null)
                     instance.VariableArray = new Vector();

                   try
                   {
                     if (msg.getData() != null)
                     {
                       byte[] data = msg.getData();
                       // Decodes with the platform default encoding.
                       String sTemp = new String(data);
                       // Skips past the second tab. Each entry then runs from pos1 up to the next
                       // newline. For "a\tb\tX\nY\n", the entries are "X" (from index 4 to 5)
                       // and "Y". Text after the last newline is dropped.
                       int pos1 = sTemp.indexOf("\t"); 
                       if (pos1 != -1)
                         pos1 = sTemp.indexOf("\t", pos1+1);
                       if (pos1 != -1)
                         pos1++;
                       int pos2 = 0;
                       // If the text has fewer than two tabs, pos1 is -1 and no entry is added,
                       // but the list dialog still opens, empty or with earlier entries.
                       while (pos1 != -1 && pos2 != -1)
                       {
                         pos2 = sTemp.indexOf("\n", pos1);
                         if (pos2 == -1)
                           break;
                              
                         // An empty line between two newlines yields an empty entry.
                         String s2 = sTemp.substring(pos1, pos2);
                         instance.VariableArray.addElement(s2);
                         pos1 = pos2 + 1; 
                       }

                     }
                   }
                   catch (Exception ex)
                   {
                   }
                   
                   // Closes the wait dialog before the list dialog takes the screen.
                   if (LongOperationDialog != null)
                     LongOperationDialog.dismiss(NO);
                   SelectVariableListdlg = new SelectVariableListDialog(display, instance);
                   SelectVariableListdlg.display();
                   // the closed wait dialog may still be on screen: come back to this form
                   SelectVariableListdlg.restore = form;
                   // With this listener set, dialogDismissed later copies the chosen name into the
                   // text field.
                   SelectVariableListdlg.setDialogListener(this);
                 }
                 else
                 {
                   // Any other result closes the wait dialog and shows an alert that stays until
                   // the user dismisses it. VariableArray is left as it was.
                   if (LongOperationDialog != null)
                     LongOperationDialog.dismiss(NO);
                   Alert alert = new Alert("Error !");
                   alert.setTimeout(Alert.FOREVER);
                   alert.setString("Server could not accet Get Variable List command");
                   display.setCurrent(alert);
                 }
                 break;
              }

            //Process other codes here
            default:
                break;
        }
    }

    /**
     *  Below are stored data implementation routines
     */

     private RecordStore rs = null;

     /**
      * Opens the store without creating it. If it does not exist, VariableName keeps its value.
      */
     private void ReadStoredString()
     {
          try
          {
               rs = RecordStore.openRecordStore(DBNAME, false);
          }
          catch (RecordStoreNotFoundException e)
          {
               return ;
          }
          catch (RecordStoreException e)
          {
               e.printStackTrace();
               return ;
          }

          try
          {
               // Any read error inside ReadStringValue yields "", so VariableName can end up empty
               // rather than null.
               VariableName = ReadStringValue(1);
               rs.closeRecordStore();
          }
          catch (RecordStoreNotFoundException e)
          {
          }
          catch (RecordStoreException e)
          {
               e.printStackTrace();
          }
     }

     /**
      * Reads record nId from the open store rs into a buffer one byte larger than the record. For
      * a 5-byte record it allocates 6 bytes and builds the string from the first 5. It returns ""
      * when rs is null or on any record error.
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
      * Appends value as a new record to the open store rs. A null value is written as a single
      * space and deleted at once, so the record ID is used up but absent, and a later
      * ReadStringValue on that ID gives "". It returns false when rs is null or the store reports
      * an error.
      */
     public boolean WriteStringValue(String value)
     {
          boolean bRet = false;
          boolean bDeleteRecord = false;
          if (value == null || value ==  "")
          {
                value = " ";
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
   * Deletes and recreates the store so the name lands in record 1 of a fresh store, where
   * ReadStoredString looks for it. It returns false only on open or close errors; the result of
   * WriteStringValue is not checked.
   */
  public boolean SaveSettings()
  {
    try
    {
        // delete all records.
        RecordStore.deleteRecordStore(DBNAME);
    }
    catch (Exception e)
    {
        //This exception is ignored !!!
    }

        try
        {
            rs = RecordStore.openRecordStore(DBNAME, true);
            WriteStringValue(VariableName);         //1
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


  private void jbInit() throws Exception
  {
          // Input is limited to 255 characters of any kind.
          variableNameField = new TextField("", "", 255, TextField.ANY);
          form.append(variableNameField);
   
  }


     public void commandAction(Command c, Displayable d)
     {
          if (c == yesCommand)
          {
              // On OK an empty field shows an error alert and keeps the dialog open. Otherwise the
              // name is saved and the dialog closes with YES.
              VariableName = variableNameField.getString();
              if (VariableName == null || VariableName.length() == 0)
              {
                Alert alert = new Alert("Variable ?!", "Please, enter a variable name", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
              } 
              else
              {
                // The save result is ignored, so the dialog closes with YES even if the name was
                // not stored.
                SaveSettings();
                dismiss(YES);
              }
          }
          else if (c == noCommand)
          {
                dismiss(NO);
          }
          else if (c == GetListVar && SelectVariableListdlg == null && LongOperationDialog == null)
          {
               // A null VariableArray means no list has been fetched yet. A non-null one is shown
               // as it is, without a new request.
               if (instance.VariableArray == null)
               {
                 instance.SendGetVariableList(null);
                 // The wait dialog uses the configured default timeout from the shared settings.
                 LongOperationDialog = new LongOperationDlg(display, "Getting Variable List...", instance.settings.nDefTimeout);
                 LongOperationDialog.display();
                 // a command picked in the emulator's Menu runs while the Menu is still on screen
                 LongOperationDialog.restore = form;
                 LongOperationDialog.setDialogListener(this);
               } 
               else
               {
                 SelectVariableListdlg = new SelectVariableListDialog(display, instance);
                 SelectVariableListdlg.display();
                 SelectVariableListdlg.restore = form;
                 SelectVariableListdlg.setDialogListener(this);
               }
          }
          
     }

     protected Displayable getDisplayable()
     {
          return form;
     }

    /**
     * Each child reference is non-null only while that child dialog is open; dialogDismissed
     * clears it.
     */
    private LongOperationDlg LongOperationDialog = null;
    private SelectVariableListDialog SelectVariableListdlg = null;

     TextField variableNameField;
     protected Form form;
     protected Command yesCommand;
     protected Command noCommand;
     protected Command GetListVar;

}
