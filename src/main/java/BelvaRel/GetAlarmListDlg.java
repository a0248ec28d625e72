/*
 * Lets the user pick alarm states, area and text filters and a row limit, then asks the server for
 * matching alarms and keeps polling it, building an IMPLICIT List that is updated in place as
 * reply batches arrive. Control runs from commandAction on the form to SendRequest and a
 * LongOperationDlg wait screen, then to notifyProc, where codes 1015, 1016, 1018 and 1019 decide
 * whether to poll again. Two Hashtables tie server ids to list rows so rows can be updated,
 * removed or acknowledged, and bIsPolling gates whether replies still drive more polls.
 */
package BelvaRel;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.quarolio.MsgConnectME.MCBase.MCMessage;
import org.quarolio.MsgConnectME.MCBase.MCNotifyProc;

/**
 * Dialog fetching the alarm list from the server with the chosen filters 
 * and letting the user acknowledge or reset alarms.
 */
public class GetAlarmListDlg extends Dialog implements CommandListener, MCNotifyProc, DialogListener
{
  	/**
  	 * Answer code delivered to the dialog listener when the user selects 
  	 * Yes in the dialog.
  	 */
  	public static final int YES = 0;
  
  	/**
  	 * Answer code delivered to the dialog listener when the user selects 
  	 * No in the dialog.
  	 */
  	public static final int NO = 1;
  	
	/**
	 * The constructor registers this dialog as the receiver of server messages, so replies to
	 * every request sent through it arrive in notifyProc.
	 */
	private BelvaRel_2 instance;
    private static final Command CMD_BACK = new Command("Back", Command.BACK, 2);
    /**
     * These SCREEN-type commands are added only to ListEntries, so they reach only the list branch
     * of commandAction.
     */
    private static final Command AckSel = new Command("Ack Sel", Command.SCREEN, 10);
    private static final Command AckAll = new Command("Ack All", Command.SCREEN, 10);
    private static final Command ResetSel = new Command("Reset Sel", Command.SCREEN, 10);
    private static final Command ResetAll = new Command("Reset All", Command.SCREEN, 10);
    private static final Command GetItem = new Command("Get Item", Command.OK, 1);
  	/**
  	 * Bit flags combined into wFilter, one per checkbox of filterChoice in the same order; for
  	 * example ON and Off checked gives 1 | 8 = 9.
  	 */
  	private static final int AF_AlarmOn=1;		// Alarm is On
	private static final int AF_AlarmAck=2;  	// Alarm is On but already acknowledged
	private static final int AF_AlarmOffAck=4;	// Alarm was acknowledged but now in OFF position
	private static final int AF_AlarmOff=8;     // Alarm is OFF but never acknowledged
	private static final int AF_NOAlarm=16;     // Entries that are no alarms
	
  	/**
  	 * Filter texts captured when a fetch starts and reused by SendRequest.
  	 */
  	private String strAlarmArea;
  	private String strAlarmText;
  	/**
  	 * Row limit sent with every poll request.
  	 */
  	private int nMaxEntries;
    /**
     * Maps a server id string to its Integer row index in ListEntries; mapItemToId is the inverse,
     * and both must change together whenever rows are added or deleted.
     */
    private Hashtable mapIdToItem = new Hashtable();
    private Hashtable mapItemToId = new Hashtable();

  	protected Form form;
	  protected Command noCommand;
	  protected Command yesCommand;
  
  /**
   * Creates an alarm list dialog with default options.
   */
  public GetAlarmListDlg(
	  Display display,
	  BelvaRel_2 Instance)
  {
    this(display, Instance, null, null, null);
  }

  /**
   * Creates an alarm list dialog with customized options.
   * @param title the title to use in the dialog (null for default)
   * @param yesOption option for fetching the list (null for default)
   * @param noOption option for closing the dialog (null for default)
   */
   public GetAlarmListDlg(
      Display display,
      BelvaRel_2 Instance,
      String title, 
      String yesOption,
      String noOption)
    {
    super(display);
    instance = Instance;
    instance.SetNotifyProc(this);
    if(yesOption==null) yesOption = "Get !";
    if(noOption==null) noOption = "Close";
    
	  yesCommand = new Command(yesOption, Command.OK, 1);
	  noCommand = new Command(noOption, Command.CANCEL, 1);
	  if(title == null) title = "Alarm List";
    form = new Form(title);
    form.setCommandListener(this);
    form.addCommand(yesCommand);
    form.addCommand(noCommand);
    try
    {
  	  jbInit();
    	}
    catch (Exception e)
    {
  	  e.printStackTrace();
    	}
  }

   /**
    * filterChoice is read on each fetch; ListEntries is null until the first accepted batch and
    * again after Back.
    */
   ChoiceGroup filterChoice;
   List ListEntries;
   private LongOperationDlg LongOperationDialog = null;
   /**
    * Set by an accepted 1015 reply and cleared by Back; while false, batches are dropped and no
    * further polls are sent.
    */
   private boolean bIsPolling = false;
   /**
    * Bitwise OR of the AF_ flags chosen on the last fetch; 0 means nothing was chosen.
    */
   private int wFilter = 0;
   
  private void jbInit() throws Exception
  {
    // Labels line up by index with AF_AlarmOn through AF_NOAlarm; the first four start checked.
    String[] filterItems = { "ON", "Ack", "Off Ack", "Off", "No Alarm"};
    boolean[] AreTrueFalse = new boolean[5];
    AreTrueFalse[0]=true;
    AreTrueFalse[1]=true;
    AreTrueFalse[2]=true;
    AreTrueFalse[3]=true;
    AreTrueFalse[4]=false;
    filterChoice = new ChoiceGroup("Choose event type to fetch", ChoiceGroup.MULTIPLE, filterItems, null);
    filterChoice.setSelectedFlags(AreTrueFalse);
  	  
    AreaFilter = new TextField("Area Filter", "", 128, TextField.ANY);
    AlarmTextFilter = new TextField("Alarm Filter", "", 128, TextField.ANY);
    // Prefilled from settings; the field can still be left blank, which commandAction handles by
    // falling back to the same setting.
    MaxEntries = new TextField("Max Entries to fetch", String.valueOf(instance.settings.nMaxListSize), 15, TextField.NUMERIC);

    form.append(filterChoice); 
    form.append(AreaFilter);
    form.append(AlarmTextFilter);
    form.append(MaxEntries);
  }

  /**
   * Sends the filter bits and text filters; the row limit goes only with the later poll requests.
   */
  public void SendRequest()
  {
    instance.SendGetAlarmListEntries(wFilter, strAlarmArea, strAlarmText);
  }

  public void commandAction(javax.microedition.lcdui.Command c, Displayable d)
  {
	  // Commands are told apart by their source screen; while ListEntries is null this test is
	  // false and the form branch runs.
	  if(d.equals(ListEntries))
	  {
		if(c == CMD_BACK)
		{
			// Clearing the flag first makes any reply still in flight end the poll loop instead of
			// sending another poll.
			bIsPolling = false;
			instance.SendStopAlarmListEntries();
  			display.setCurrent(getDisplayable());
  			// Dropping the list makes the next accepted batch build a fresh one; the id maps are
  			// cleared when the next fetch starts.
  			ListEntries = null;
		}
		else if(c == GetItem)
		{
			int nSel = ListEntries.getSelectedIndex();
			if(nSel != -1)
			{
				// Shows the full text of the chosen row in an alert that stays until the user
				// closes it.
				Alert alert = new Alert("Info!", ListEntries.getString(nSel), null, AlertType.CONFIRMATION);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert);
			}
		}
	    else if(c == AckSel)
	    {
	    	int nSel = ListEntries.getSelectedIndex();
	    	// Index -1 (nothing selected) or a row with no recorded id gives null, so nothing is
	    	// sent.
	    	String sId = (String)mapItemToId.get(new Integer(nSel));
	    	if(sId != null)
	    	{
	    		try
	    		{
		    		// An id that does not parse as a number is skipped by the empty catch.
		    		instance.SendAckAlarmListEntries(Integer.parseInt(sId));
	    		}
	    		catch(Exception e)
	    		{
	    			
	    		}
	    	}
	    }
	    else if(c == AckAll)
	    {
    		// Passes -1 instead of a row id; the server's answer arrives as 1018 or 1019 in
    		// notifyProc.
    		instance.SendAckAlarmListEntries(-1);
	    }
	    else if(c == ResetSel)
	    {
	    	int nSel = ListEntries.getSelectedIndex();
	    	String sId = (String)mapItemToId.get(new Integer(nSel));
	    	if(sId != null)
	    	{
	    		try
	    		{
		    		instance.SendResetAlarmListEntries(Integer.parseInt(sId));
	    		}
	    		catch(Exception e)
	    		{
	    			
	    		}
	    	}
	    }
	    else if(c == ResetAll)
	    {
    		instance.SendResetAlarmListEntries(-1);
	    }
	  }
	  else 
	  {
		  // No SCREEN command is added to the form, so on the form this matches only the OK
		  // command, which starts a fetch.
		  if (c == yesCommand || c.getCommandType() == Command.SCREEN)
		  {
			  int nSize = filterChoice.size();
			  // getSelectedFlags needs an array at least as long as the group; the extra slot
			  // stays false.
			  boolean AreTrueFalse[] = new boolean[nSize+1];
			  filterChoice.getSelectedFlags(AreTrueFalse);
			  wFilter = 0;
			  if(AreTrueFalse[0]) wFilter |= AF_AlarmOn;
			  if(AreTrueFalse[1]) wFilter |= AF_AlarmAck;
			  if(AreTrueFalse[2]) wFilter |= AF_AlarmOffAck;
			  if(AreTrueFalse[3]) wFilter |= AF_AlarmOff;
			  if(AreTrueFalse[4]) wFilter |= AF_NOAlarm;
			  
	          // With no state selected, only an alert is shown and no request is sent.
	          if (wFilter == 0)
	          {
	        	  Alert alert = new Alert("Missing something !");
	        	  alert.setString("Please, Select at least one alarm filter option");
	        	  display.setCurrent(alert);
	          }
	          else 
	          {
	        	  // Both maps are emptied before a new fetch so row indices from an earlier list
	        	  // cannot match ids in the new one.
	        	  mapIdToItem.clear();
	        	  mapItemToId.clear();
	        	  strAlarmArea = AreaFilter.getString();
	        	  strAlarmText = AlarmTextFilter.getString();
	        	  try
	        	  {
	        		  // A blank or non-numeric entry falls back to the configured nMaxListSize.
	        		  nMaxEntries = Integer.parseInt(MaxEntries.getString());
	        	  }
	        	  catch(Exception ex)
	        	  {
	        		  nMaxEntries = instance.settings.nMaxListSize;
	        	  }
	              SendRequest();
	              // The wait screen is shown after the request is sent; this dialog is its
	              // listener so dialogDismissed can clear the field.
	              LongOperationDialog = new LongOperationDlg(display, "Getting Alarms...", instance.settings.nDefTimeout);
	              LongOperationDialog.display();
	              LongOperationDialog.setDialogListener(this);
	          }
		  }
		  else if(c == noCommand)
		  {
		      dismiss(NO);
		  }
	  }
  }
  
  TextField AreaFilter;
  TextField AlarmTextFilter;
  TextField MaxEntries;

  /**
   * Runs when the wait screen closes: registers this dialog again as receiver of server messages
   * so replies keep arriving in notifyProc, and forgets the wait screen.
   */
  public void dialogDismissed(Dialog d, int answer)
  {
    instance.SetNotifyProc(this);
    if(d == LongOperationDialog)
    {
    	LongOperationDialog = null;
    }
  }
  
  public void notifyProc(Object userData, MCMessage msg)
  {
  	switch(msg.getMsgCode())
  	{
    // Reply to the list request: result 1 starts the poll loop, anything else closes the wait
    // screen and shows an error.
    case 1015:
 	    if(msg.getResult() == 1)	// Alright !
 	    {
 		  if(LongOperationDialog != null) LongOperationDialog.messageItem.setLabel("Server is sending the list...");
 		  bIsPolling = true;
		  instance.SendPollAlarmListEntries(-1, nMaxEntries);
 	    }
 	    else 
 	    {
 		  if(LongOperationDialog != null) LongOperationDialog.dismiss(NO);
 		  Alert alert = new Alert("Error !");
 		  alert.setTimeout(Alert.FOREVER);
 		  alert.setString("Unknown response from the server");
 		  display.setCurrent(alert);
 	    }
    	break;
    case 1016:
    {
       	// Result 5 only updates the wait label to processing and polls again while bIsPolling is
       	// set.
       	if(msg.getResult() == 5)
       	{
     		if(LongOperationDialog != null) LongOperationDialog.messageItem.setLabel("Server is processing...");
   		    if(bIsPolling) instance.SendPollAlarmListEntries(-1, nMaxEntries);
	   	}
	   	else if(msg.getResult() == 1)	// Alright !
	   	{
    		if(LongOperationDialog != null) LongOperationDialog.messageItem.setLabel("Filling Alarm List...");
 		    // A batch that arrives after Back is dropped, and no new poll is sent.
 		    if(bIsPolling == false) break;
 	  	    // The list screen is built on the first batch and reused for later ones.
 	  	    if(ListEntries == null)
 	  	    {
 		  	    ListEntries = new List("", List.IMPLICIT); 
 		        ListEntries.addCommand(GetItem);
 		        ListEntries.addCommand(CMD_BACK);
 		        ListEntries.addCommand(AckSel);
 		        ListEntries.addCommand(AckAll);
 		        ListEntries.addCommand(ResetSel);
 		        ListEntries.addCommand(ResetAll);
 		        ListEntries.setCommandListener(this);
 	        }
           String sTemp = "";
           if(msg.getData() != null)
           {
        	byte[] data = msg.getData();
        	sTemp = new String(data);
 	        int pos2;
 	        int pos1 = sTemp.indexOf("\n");
 	        // Data with no newline at all is treated as an error text and shown in an alert
 	        // instead of being parsed.
 	        if(pos1 != -1)
 	        {
 		        pos1 = 0;
 		        pos2 = 0;
 		        // one entry per line: "id" removes it, "id\ttext" adds or updates it
 		        while(pos1 != -1 && pos2 != -1)
                {
                	// Each pass takes one newline-terminated line; text after the last newline is
                	// not processed.
                	pos2 = sTemp.indexOf("\n",pos1);
                	if(pos2 == -1) break;
                	String s2 = sTemp.substring(pos1,pos2);
                	int pos3 = s2.indexOf("\t");
                	// No tab means the line holds just an id: its row is deleted if known, and
                	// unknown ids are ignored.
                	if(pos3 == -1)	
                	{	                	                	
                	  Integer n = (Integer)mapIdToItem.get(s2);
                	  	if(n != null)
                	  	{
                	  		ListEntries.delete(n.intValue());
                	  		mapIdToItem.remove(s2);
                	  		mapItemToId.remove(n);
                	  		// the rows after it move up one
                	  		for(int i = n.intValue() + 1; i <= ListEntries.size(); i++)
                	  		{
                	  			// After the delete, size() is one less, so i runs over the old
                	  			// indices above n; for example rows 0..3 with n = 1 leave size 3
                	  			// and remap 2 to 1 and 3 to 2.
                	  			String sId = (String)mapItemToId.remove(new Integer(i));
                	  			mapItemToId.put(new Integer(i - 1), sId);
                	  			mapIdToItem.put(sId, new Integer(i - 1));
                	  		}
                	  	}
                	}
                	else
                	{
               		  // s3 keeps the tab together with the text after it, and that is what the row
               		  // shows.
               		  String s3 = s2.substring(pos3);
               		  Integer n = (Integer)mapIdToItem.get(s2.substring(0, pos3));
               		  if(n != null)	// updating an existing entry
               		  {
               			  // Known id: the row text is replaced in place, so row positions and both
               			  // maps stay unchanged.
               			  ListEntries.set(n.intValue(),s3,null);
                	  }
                	  else
                	  {
                		// New id: the row goes to the end, and its returned index is recorded in
                		// both maps.
                		int nAdded = ListEntries.append(s3, null);
                		String sId = s2.substring(0, pos3);
                		mapIdToItem.put(sId, new Integer(nAdded));
                		mapItemToId.put(new Integer(nAdded), sId);
                	  }
               		  
                	}
                	    // The next line starts right after this newline.
                	    pos1 = pos2+1;
                   }                	                	
 	        	} 
 	        	else
 	        	{
 	        		Alert alert = new Alert("Server returned an error !");
 	              	alert.setString(sTemp);
 	              	// the first reply closes the wait dialog here, so the list does not hide the alert
 	              	if(LongOperationDialog != null)
 	              	{
 	              		LongOperationDialog.dismiss(NO);
 	              		display.setCurrent(alert, ListEntries);
 	              	}
 	              	else
 	              		display.setCurrent(alert);
 	        	}
        	}
	        // The list is made current after the wait screen is dismissed, replacing whatever
	        // screen that dismissal showed.
	        if(LongOperationDialog != null)
	        {
	        	LongOperationDialog.dismiss(NO);
	        	display.setCurrent(ListEntries);
	        }
	        // re-poll
	        instance.SendPollAlarmListEntries(-1, nMaxEntries);
	   	}
		else 
	    {
       		// Any other result ends the wait and shows an error; no poll is sent from here.
       		if(LongOperationDialog != null) LongOperationDialog.dismiss(NO);
     		Alert alert = new Alert("Error !");
     		alert.setTimeout(Alert.FOREVER);
     		alert.setString("Unknown response from the server");
     		display.setCurrent(alert);
	    }
      }
    	break;
    // Replies to ack and reset requests: success needs no action, failure shows a privilege alert,
    // and either way a poll follows while bIsPolling is set.
    case 1018:
    case 1019:
    {
     	if(msg.getResult() == 1)	// Alright !
     	{
 		} else
    	{
	     		Alert alert = new Alert("Error !");
	     		alert.setTimeout(Alert.FOREVER);
	     		alert.setString("Cannot Ack-Reset Alarm ! You may require more privilege to take this action");
	     		display.setCurrent(alert);
    	}
	    if(bIsPolling) instance.SendPollAlarmListEntries(-1, nMaxEntries);
    	break;
    }
    default:
      break;
  	}
  }
  
  /**
   * The filter form is this dialog's own screen; the results list is shown directly through
   * display.setCurrent and is never returned here.
   */
  protected Displayable getDisplayable()
  {
    return form;
  }
}
