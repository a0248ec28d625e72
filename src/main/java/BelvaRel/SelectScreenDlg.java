/*
 * Lets the user name a screen to open on the server, keeps the last name in the "LastScreen"
 * record store, and shows the opened screen on a SynopticCanvas refreshed by polling. Open saves
 * the name, sends the open request and shows a wait dialog. A 1022 reply with result 1 starts
 * polling with SendMonitorScreenData. Each 1023 reply brings an image piece to draw into the
 * canvas buffer, a screen change, a message or a request for a value. Most of these branches send
 * the next poll while bKeepPolling is true, and Back clears that flag so the loop ends at the next
 * reply.
 */
package BelvaRel;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.quarolio.MsgConnectME.MCBase.MCMessage;
import org.quarolio.MsgConnectME.MCBase.MCNotifyProc;

public class SelectScreenDlg extends Dialog implements MCNotifyProc, DialogListener,CommandListener
{
	private BelvaRel_2 instance;
	public String ScreenName;
	public String RequestedScreen = new String();
	/**
	 * Static and added to the canvas once, when the canvas is created. commandAction acts on it
	 * only for events coming from the canvas.
	 */
	private static final Command CMD_BACK = new Command("Back", Command.BACK, 1);
	/** True while polling */
	public boolean bKeepPolling = false;
	public static final int YES = 0;
	public static final int NO = 1;
	
	
	public SelectScreenDlg(Display display, BelvaRel_2 Instance)
    {
        this(display, Instance, null,null, null);
    }
	
	public SelectScreenDlg(Display display, BelvaRel_2 Instance, String title, 
            String yesLabel, String noLabel)
    {
        super(display);
        
        instance = Instance;
        // Server replies go to notifyProc below.
        instance.SetNotifyProc(this);
        // Offers the name last opened (a variable's name is no screen's)
        if ((ScreenName ==null) || (ScreenName == "")) this.ReadStoredString();

        if (yesLabel == null) yesLabel = "Open";
        if (noLabel == null) noLabel = "Back";
        
        yesCommand = new Command(yesLabel, Command.OK, 1);
        noCommand = new Command(noLabel, Command.CANCEL, 1);
 
        if (title == null) title = "Select Screen-Synoptic (Leave blank to load the startup screen)";
        form = new Form(title);
        form.setCommandListener(this);
        form.addCommand(yesCommand);
        form.addCommand(noCommand);
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        screenNameField.setLabel("Screen-Synoptic Name");
        // Fills the field with the name read from the record store, if one was found.
        if (ScreenName != null) screenNameField.setString(ScreenName);
    }
	private LongOperationDlg LongOperationDialog = null;
	private NumericEntry numericEntry = null;
	public void dialogDismissed(Dialog d, int code)
    {
	    // Makes this object the notify target again before dealing with the closed dialog.
	    instance.SetNotifyProc(this);
		if (d == LongOperationDialog){
			LongOperationDialog=null;
			// After a wait or a value entry ends, the canvas is shown again, and this object is
			// set as its command listener so Back reaches commandAction.
			if (instance.synopticCanvas!=null) {
				display.setCurrent(instance.synopticCanvas);
				instance.synopticCanvas.setCommandListener(this);
			}
		}
		else if (d == numericEntry){
			// The value is sent only on OK and is cleared after sending.
			if ( (code == NumericEntry.YES) && (numericEntry.value != null) ){
				// send numeric value
				instance.SendNumericEntry(numericEntry.value);
				numericEntry.value = null;
    		}
			numericEntry=null;
			if (instance.synopticCanvas!=null){
				display.setCurrent(instance.synopticCanvas);
				instance.synopticCanvas.setCommandListener(this);
			}
		}
   }
	
	public void notifyProc(Object userData, MCMessage msg)
    {
    	int msgCode = msg.getMsgCode();
    	switch (msgCode)
    	{
    		case 1022:
    		{
    			// 5 means the server is still busy. The same open request is sent again, so the
    			// open is retried on every such reply.
    			if (msg.getResult() == 5){
    				instance.SendOpenScreen(RequestedScreen);
    				if (LongOperationDialog != null)
	    	        {
    					LongOperationDialog.messageItem.setLabel("Server is still processing...");
                    }
    			}
    			else if (msg.getResult() == 1){
    				// Monitor Screen Data here
    					if (LongOperationDialog != null)
    			        {
    						LongOperationDialog.messageItem.setLabel("Download Screen Data...");
    			        }
    					// Polling is turned on here; every 1023 reply after this keeps it going.
    					bKeepPolling = true;
    					instance.SendMonitorScreenData();
    					
    			}
    			else {
    				if (LongOperationDialog != null)
    		        {
    		           	LongOperationDialog.dismiss(NO);
    		    		
    		        }
	    			Alert alert=new Alert("Error !");
		    		alert.setTimeout(Alert.FOREVER);
		    		alert.setString("Server could not find or open the Screen-Synoptic "+RequestedScreen);
		    		display.setCurrent(alert);
    			}
    		}
    		break;
    		
    		case 1023:
    		{
				switch (msg.getResult())
            {
                case 1:
                	if (LongOperationDialog != null)
                    {
                    	LongOperationDialog.messageItem.setLabel("Preparing View...");
                    }
                 	// The canvas is created on the first image piece, kept on the instance and
                 	// reused for later screens.
                 	if (instance.synopticCanvas == null){
						instance.synopticCanvas = new SynopticCanvas(display, instance);
                    	instance.synopticCanvas.addCommand(CMD_BACK);
             		}
                 	try {
             			if (msg.getData()!=null){
             				// data is "x,y\t" followed by the image bytes
             				byte[] data=msg.getData();
             				int size=data.length;
             				StringBuffer sbx = new StringBuffer();
             				StringBuffer sby = new StringBuffer();
             				int i;
             				// Example: data "10,20\t" followed by image bytes gives sbx "10" and
             				// sby "20". i then points just past the tab, at 6, and the image is
             				// decoded from there to the end.
             				for (i=0; i<size; i++ ){
             					if ((char)data[i] == ',') break;
             					sbx.append((char)data[i]);
             				}
             				i++;
             				for (; i<size; i++ ){
	    	    				if ((char)data[i] == '\t') break;
	    	    				sby.append((char)data[i]);
             				}
             				i++;
             				Image image = Image.createImage(data,i,size-i);
             				String sx=sbx.toString();
             				String sy=sby.toString();
             				// A coordinate that is not a number falls back to 0.
             				int nx=0;
             				try { 
    	    					nx=Integer.parseInt(sx);
             				} catch (Exception ex) { };
             				int ny=0;
             				try { 
    	    					ny=Integer.parseInt(sy);
             				} catch (Exception ex) { };
             				Graphics g = instance.synopticCanvas.ImageDoubleBuffer.getGraphics();
             				g.drawImage(image,nx,ny,Graphics.LEFT|Graphics.TOP);
             				// Only the rectangle covered by the new piece is repainted.
             				instance.synopticCanvas.repaint(nx,ny,image.getWidth(),image.getHeight());
             				// Set to 1 after a piece is drawn; a 1029 reply with result 1 sets it
             				// back to 0.
             				instance.nMonitorsScreenPoll = 1;
        					if (LongOperationDialog != null)
                            {
                            	LongOperationDialog.dismiss(NO);
                            	display.setCurrent(instance.synopticCanvas);
                                instance.synopticCanvas.setCommandListener(this);
                            }            					
             			}
                 	} 
                 	catch (Exception ex) 
                 	{
    					// A failed decode still closes the wait dialog and shows the canvas, and
    					// polling goes on below.
    					if (LongOperationDialog != null)
                        {
                        	LongOperationDialog.dismiss(NO);
                        	display.setCurrent(instance.synopticCanvas);
                            instance.synopticCanvas.setCommandListener(this);
                        }
                 	}
                 	if (bKeepPolling) instance.SendMonitorScreenData();
    			break;
    			
               case 5:
            	  	// The server is still busy; a new poll is sent while polling is on.
            	  	if (bKeepPolling) instance.SendMonitorScreenData();
                    	if (LongOperationDialog != null)
                        {
                        	LongOperationDialog.messageItem.setLabel("Server is still processing...");
                        }
                    break;
                case 6:
                   	if (msg.getData()!=null){
         				byte[] data=msg.getData();
         				String sTemp=new String(data);
         				// The server asks for another screen. A different name is opened like a
         				// new request, and its 1022 reply restarts polling. The same name just
         				// keeps polling.
         				if (sTemp.compareTo(RequestedScreen)!=0){
             				RequestedScreen=sTemp;
         					instance.SendOpenScreen(RequestedScreen);
         					LongOperationDialog = new LongOperationDlg(display, "Opening Screen-Synoptic "+sTemp, instance.settings.nDefTimeout);
         					LongOperationDialog.display();
         				    LongOperationDialog.setDialogListener(this);
         				}
         				else{
         					if (bKeepPolling) instance.SendMonitorScreenData();
         				}
         			}
        			else{
        				if (bKeepPolling) instance.SendMonitorScreenData();
        			}
                   	break;
               case 10:
            	   if (msg.getData()!=null){
          				byte[] data=msg.getData();
          				String sTemp=new String(data);
          				Alert alert = new Alert("Message");
                        // Uses the alert's default timeout, unlike the error alerts, which stay
                        // until dismissed.
                        alert.setString(sTemp);
                        display.setCurrent(alert);
          			}
            	   if (bKeepPolling) instance.SendMonitorScreenData();
                   break;
               case 11:
	            	String sTemp = "";
	            	if (msg.getData()!=null){
	     				byte[] data=msg.getData();
	     				try {
	     				sTemp=new String(data);
	     				} catch (Exception ex) { };
	     			}
	               // The data becomes the caption of the value entry. Polling goes on while the
	               // entry is shown, and dialogDismissed sends the value.
	               numericEntry = new NumericEntry(display, instance, sTemp);
	               numericEntry.display();
	               numericEntry.setDialogListener(this); 
	               if (bKeepPolling) instance.SendMonitorScreenData();
	               break;
               default:
			   		if (LongOperationDialog != null)
			        {
			           	LongOperationDialog.dismiss(NO);
			    		
			        }
			   		// Any other result is shown with its code, and polling still goes on.
			   		Alert alert=new Alert("Error !");
            		alert.setTimeout(Alert.FOREVER);
            		alert.setString("Server could not accet the Poll Screen command "+msg.getResult());
            		display.setCurrent(alert);
            		if (bKeepPolling) instance.SendMonitorScreenData();
            		break;
            }
    		} 
    		break;
    		
    		case 1029 :
    			// Result 1 resets the poll counter and starts polling even if Back had stopped it.
    			// Other results poll only if polling is already on.
    			if (msg.getResult() == 1 )
    			{
    				bKeepPolling = true;
    				instance.nMonitorsScreenPoll = 0;
    				instance.SendMonitorScreenData();
    			}
    			else{
				if (bKeepPolling) instance.SendMonitorScreenData();
    		}
    		break;
    		
    		case 1031 :
    			
    			// Reply to a sent value. A refusal is shown, and polling resumes either way.
    			if (msg.getResult() != 1){
 			   		Alert alert=new Alert("Error !");
             		alert.setTimeout(Alert.FOREVER);
             		alert.setString("Server reject value entered");
             		display.setCurrent(alert);
    			}
    			// Monitor Screen Data here
				if (bKeepPolling) instance.SendMonitorScreenData();
    		break;
    			
    		default:
    			    
    			}
    	}
    
	private RecordStore rs = null; // open record store

    /**
     * Opens the store without creating it, so on first use ScreenName stays unset.
     */
    private void ReadStoredString()
    {
        try
        {
            rs = RecordStore.openRecordStore(DBNAME, false); // open if exists
        }
        catch (RecordStoreNotFoundException e)
        {
            return; // file doesn't exist yet
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
            return;
        }

        try
        {
        	
            // Record 1 is the first record added to a new store, which is the one SaveSettings
            // writes.
            ScreenName = ReadStringValue(1); // Read screen name value
            
            rs.closeRecordStore();
        }
        catch (RecordStoreNotFoundException e){ }
        catch (RecordStoreException e) { e.printStackTrace(); }
    }
    public String ReadStringValue(int nId)
    {
        // Returns the empty string when the store is not open or the record is missing or
        // unreadable.
        String ret = "";
        if (rs != null)
        {
            try
            {
                int nSize = rs.getRecordSize(nId);
                // The buffer is one byte larger than the record; only the first nSize bytes become
                // the string.
                byte[] data = new byte[nSize + 1];
                rs.getRecord(nId, data, 0);
                ret = new String(data, 0, nSize);
            }
            catch (ArrayIndexOutOfBoundsException e) {}
            catch (InvalidRecordIDException e) {}
            catch (RecordStoreNotOpenException e) {}
            catch (RecordStoreException e) {}
        }

        return ret;
    }

    public boolean WriteStringValue(String value)
    {
        boolean bRet = false;
        boolean bDeleteRecord = false;
        // A missing value is written as a single space and deleted at once, so no record 1 exists
        // and a later read returns the empty string.
        if ((value == null) || (value == ""))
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
                {
                    rs.deleteRecord(nRet);
                }

                // True only when the add (and any delete) did not throw.
                bRet = true;
            }
            catch (ArrayIndexOutOfBoundsException e) {}
            catch (InvalidRecordIDException e) {}
            catch (RecordStoreNotOpenException e) {}
            catch (RecordStoreException e) {}
        }

        return bRet;
    }

    private static final String DBNAME = "LastScreen";
    public boolean SaveSettings()
    {
        try
        {
            // The store is deleted first so that the new record gets ID 1. An error here, such as
            // no store yet, is ignored.
            RecordStore.deleteRecordStore(DBNAME);
        } catch (Exception ex) { };
        try
        {
            rs = RecordStore.openRecordStore(DBNAME, true); // create if none
            WriteStringValue(ScreenName);
            rs.closeRecordStore();

            return true;
        }
        catch (RecordStoreNotFoundException e)
        {
            e.printStackTrace();

            return false;
        }
        catch (RecordStoreException e) { e.printStackTrace(); }

        return false;
    }

	protected Form form;
    protected Command noCommand;
    protected Command yesCommand;
    
    TextField screenNameField;

    private void jbInit() throws Exception {
    	screenNameField =new TextField("","",255,TextField.ANY);
        form.append(screenNameField);
    }

    public void commandAction(Command c, Displayable d)
    {
    	   // Events from the canvas are told apart from the form's commands by the Displayable
    	   // they come from.
    	   if (d.equals(instance.synopticCanvas)){	
				if (c == CMD_BACK) {
	
					display.setCurrent(getDisplayable());
					// The flag is cleared here; the reply to the poll already sent will not send
					// another.
					bKeepPolling = false;
				}
    	   }
    	   else if (c == yesCommand) {
        	// Saved before the request so the name is offered again next time. RequestedScreen is
        	// what a 1023 screen-change reply is compared with.
        	ScreenName = screenNameField.getString();
        	SaveSettings();
        	RequestedScreen = ScreenName;
        	instance.SendOpenScreen(RequestedScreen);
        	LongOperationDialog = new LongOperationDlg(display, "Opening Screen-Synoptic "+ScreenName, instance.settings.nDefTimeout);
			LongOperationDialog.display();
			LongOperationDialog.setDialogListener(this);
    	   }
        else if (c == noCommand)
        {
            dismiss(NO);
        }
        
    }
    protected Displayable getDisplayable()
    {
        return form;
    }
}
