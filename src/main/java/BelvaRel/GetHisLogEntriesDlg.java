/*
 * Lets the user pick one of three event types and an entry limit, asks the BelvaRel_2 instance to
 * fetch that HisLog, and lists the reply one line per entry. The fetch command sends the request
 * and opens a LongOperationDlg. notifyProc then handles code 1012: it resends on result 5, shows
 * the list on result 1 with data, and shows an error alert on any other result. commandAction
 * serves both the form and the reply list, telling them apart by the Displayable.
 */
package BelvaRel;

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

public class GetHisLogEntriesDlg extends Dialog
   implements CommandListener,MCNotifyProc ,DialogListener{

  public static final int YES = 0;
  public static final int NO = 1;

  private BelvaRel_2 instance;

  private final static Command CMD_BACK = new Command("Back", 
                                      Command.BACK, 2);
  private final static Command GetItem = new Command("Get Item", Command.OK, 1);

  protected Form form;

  protected Command yesCommand;
  protected Command noCommand;
  
  public GetHisLogEntriesDlg(Display display,BelvaRel_2 Instance){
    this(display, Instance, null, null, null);
  }

  public GetHisLogEntriesDlg(Display display,BelvaRel_2 Instance, String title,
                       String yesLabel, String noLabel){

    super(display);

    instance = Instance;
    // Makes this dialog the instance's notify receiver; dialogDismissed repeats this whenever a
    // dialog it listens to closes.
    instance.SetNotifyProc(this);
    
    if(yesLabel == null){
      yesLabel = "Fetch !";
    }
    if(noLabel == null){
      noLabel = "Close";
    }

    yesCommand = new Command(yesLabel, Command.OK, 1);
    noCommand = new Command(noLabel, Command.CANCEL, 1);

    if(title == null){
      title = "HisLog Entries";
    }


    form = new Form(title);

    form.setCommandListener(this);
    form.addCommand(yesCommand);
    form.addCommand(noCommand);

    try {
      jbInit();
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  private void jbInit()throws Exception {
    String[] eventTypes = {"System", "Alarm", "Comm.Driver"};
    // An EXCLUSIVE group always has exactly one selected element, the first at start.
    // getSelectedIndex in SendRequest therefore yields 0, 1 or 2, for example 1 for "Alarm".
    eventTypeChoice = new ChoiceGroup("Choose event type to fetch", ChoiceGroup.EXCLUSIVE, eventTypes, null);
    MaxEntries = new TextField("Max Entries to fetch",String.valueOf(instance.settings.nMaxListSize),15,TextField.NUMERIC);
    
    form.append(eventTypeChoice);
    form.append(MaxEntries);
  }
  
  
  /**
   * The limit is parsed anew on every send, busy resends included. An empty field or a value
   * beyond int range throws in parseInt and falls back to nMaxListSize, while "20" sends 20.
   */
  public void SendRequest()
  {
  	int nMaxEntries = instance.settings.nMaxListSize;
	try
	{
		nMaxEntries = Integer.parseInt(MaxEntries.getString());
	}
	catch(Exception ex)
	{
		nMaxEntries = instance.settings.nMaxListSize;
	}
	
	int nSelected = eventTypeChoice.getSelectedIndex();
  	
  	instance.SendFetchHisLogEntries(nSelected,nMaxEntries);
  }
  
  public void commandAction(Command c, Displayable d){
    // ListEntries is null until a reply is listed and again after Back; equals(null) is false, so
    // form commands fall through to the branches below.
    if(d.equals(ListEntries)){
      if(c == CMD_BACK){
      	display.setCurrent(this.getDisplayable());
	    ListEntries=null;
      }
      else if (c == GetItem){
      	// -1 means nothing is selected, as in an empty list; otherwise the full line is shown in
      	// an alert with no timeout.
      	int nSel = ListEntries.getSelectedIndex();
      	if(nSel != -1){
      		Alert alert = new Alert("Info!",ListEntries.getString(nSel),null,AlertType.CONFIRMATION);
      		alert.setTimeout(Alert.FOREVER);
      		display.setCurrent(alert);
      	}
      }
    }
    else if(c == yesCommand || c.getCommandType() == Command.SCREEN){

      SendRequest();
      LongOperationDialog = new LongOperationDlg(display,
                    "Fetching HisLog...",instance.settings.nDefTimeout);
      LongOperationDialog.display();
      LongOperationDialog.setDialogListener(this);
    }
    else if(c == noCommand){
      dismiss(NO);
    }
  }
  
  public void dialogDismissed(Dialog d, int code){

    // Re-registers before clearing the progress reference, so later replies land here and
    // notifyProc skips the closed dialog.
    instance.SetNotifyProc(this);
    if(d == LongOperationDialog){
      LongOperationDialog = null;
    }
  }

  public void notifyProc(Object userData,MCMessage msg){
    switch(msg.getMsgCode()){

      // Only code 1012 is handled; other codes reach default and are ignored.
      case 1012:
       if(msg.getResult() == 5){ // server is busy
          SendRequest();
          if(LongOperationDialog != null){
            LongOperationDialog.messageItem.setLabel("Server is still processing...");
          }
       }
       else if (msg.getResult() == 1){
         if(LongOperationDialog != null){
            LongOperationDialog.messageItem.setLabel("Filling HisLog List...");
          }
          
          // With result 1 but no data, only the label changes and the progress dialog stays up.
          if(msg.getData() != null)
          {
	          byte[] data = msg.getData();
	          
	          String sTemp = new String(data);
	          
	          ListEntries = new List("",List.IMPLICIT);
	          ListEntries.addCommand(GetItem);
	          ListEntries.addCommand(CMD_BACK);
	          ListEntries.setCommandListener(this);
	          
	          // Each line becomes one entry, the last one also without its newline: "a\nb\nc" gives
	          // "a", "b" and "c".
	          int pos1 = sTemp.indexOf("\n"), pos2 = 0;
	          
	          if(pos1 != -1)
	          {
                 // pos1 is reset to mark the start of the current line. "x\ny\n" gives "x" and
                 // "y". After the last newline, pos1 equals the length, so no empty entry follows.
                 pos1 = 0;
                 pos2 = 0;
	          	
	          	while(pos1 != -1 && pos2 != -1)
	          	{
		          	pos2 = sTemp.indexOf("\n",pos1);
		          	
		          	if(pos2 == -1)
		          	{
		          		// the last line may lack its newline
		          		if(pos1 < sTemp.length())
		          			ListEntries.append(sTemp.substring(pos1),null);
		          		break;
		          	}
		          	
		          	String s2 = sTemp.substring(pos1,pos2);
		          	
		          	
		          	ListEntries.append(s2,null);
		          	
		          	pos1 = pos2+1;
		          	
	          	}
	          }
	          else
	          {
	          	ListEntries.append(sTemp,null);
	          }
	
			  if(LongOperationDialog != null){
			  	  LongOperationDialog.dismiss(NO);
			  }
			  
			  display.setCurrent(ListEntries);
          }
       }
       else{
          // Any other result closes the progress dialog before showing an error alert that waits
          // for the user.
          if(LongOperationDialog != null){
             LongOperationDialog.dismiss(NO);
          }
          Alert alert = new Alert("Error !");
	      alert.setTimeout(Alert.FOREVER);
	      alert.setString("Unknown response from the server");
	      display.setCurrent(alert);
       }
       break;
       default:
	    {
	      break;
	    }
    }
  }

  protected Displayable getDisplayable(){
    return form;
  }

  /**
   * Null until a fetch starts and again once dialogDismissed sees it close, so every use in
   * notifyProc is guarded.
   */
  private LongOperationDlg LongOperationDialog = null;

  ChoiceGroup eventTypeChoice;
  TextField MaxEntries;
  
  List ListEntries;
}
