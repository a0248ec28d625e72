package BelvaRel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.quarolio.MsgConnectME.MCBase.MCMessage;
import org.quarolio.MsgConnectME.MCBase.MCNotifyProc;

/**
 * Dialog asking the user for a user name and password and logging on 
 * to the server.
 */
public class EnterPasswordDlg extends Dialog implements CommandListener, MCNotifyProc, DialogListener
{				   
	private BelvaRel_2 instance;
	private String CurrUserName;
  	private String CurrPassword;
  	
  	protected Form form;
	  protected Command noCommand;
	  protected Command yesCommand;
	  StringItem messageItem = new StringItem("An operation requires you to enter a more privileged user","");
	  TextField userNameField = new TextField("User Name", "", 15, TextField.ANY);
	  TextField passwordField = new TextField("Password", "", 15, TextField.PASSWORD);
	  private LongOperationDlg LongOperationDialog;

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
   * Creates a logon dialog with default OK and Cancel options.
   * @param message a possible empty message to display in the dialog (null 
   * for no message)
   */
  public EnterPasswordDlg(
	  Display display,
	  BelvaRel_2 Instance,
	  String message)
  {
    this(display, Instance, message, null, null, null);
  }

  /**
   * Creates a logon dialog with customized options.
   * @param title the title to use in the dialog (null for default)
   * @param yesOption option for confirmation (null for default)
   * @param noOption option for rejection (null for default)
   * @param message a possible empty message to display in the dialog (null 
   * for no message)
   */
   public EnterPasswordDlg(
      Display display,
      BelvaRel_2 Instance,
      String message,
      String title, 
      String yesOption,
      String noOption)
  {
    super(display);
    instance = Instance;
    // Server replies, including the LOGIN answer, reach notifyProc through this registration.
    instance.SetNotifyProc(this);
    if(yesOption==null) yesOption = "OK";
    if(noOption==null) noOption = "Cancel";
    if (message == null) message = "";

	  yesCommand = new Command(yesOption, Command.OK, 1);
	  noCommand = new Command(noOption, Command.CANCEL, 1);
	  if(title == null) title = "User Logon";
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
    // message was defaulted to "" above, so the label is always replaced, with an empty one when
    // no message is given.
    if (message != null) messageItem.setLabel(message);
  }
   
   private void jbInit() throws Exception
   {
	  form.append(messageItem); 
	  form.append(userNameField);
	  form.append(passwordField);
   }

  public void commandAction(javax.microedition.lcdui.Command c, Displayable d)
  {
    // Any SCREEN-type command also starts a logon, as well as the confirm command.
    if (c == yesCommand || c.getCommandType() == Command.SCREEN)
    {
		CurrUserName = userNameField.getString();
	    CurrPassword = passwordField.getString();

        MCMessage msg = new MCMessage();
        // The code must match the case in notifyProc, or the reply is never handled.
        msg.setMsgCode(1001); // LOGIN message
        msg.setParam1(7777);
        msg.setDataType(MCMessage.bdtVar);
        // The fields are tab separated: user, password, width, height, colours, local id, GMT
        // difference, then "0". For example "bob\tpw\t176\t208\t65536\tid\t1\t0". A tab inside the
        // name or password would shift every later field.
        String UserAndPassword = CurrUserName;
        String divider_low = "\t";      
        UserAndPassword += divider_low;      
        UserAndPassword += CurrPassword;
        UserAndPassword += divider_low;
        UserAndPassword += String.valueOf(BelvaRel_2.nWidth);
        UserAndPassword += divider_low;
        UserAndPassword += String.valueOf(BelvaRel_2.nHeight);
        UserAndPassword += divider_low;
        UserAndPassword += String.valueOf(BelvaRel_2.nNumColors);
        UserAndPassword += divider_low;
        UserAndPassword += BelvaRel_2.sLocalID;

        UserAndPassword += divider_low;
        UserAndPassword += String.valueOf(instance.settings.nGMTTimeDiff);
        
        UserAndPassword += divider_low;
        UserAndPassword += "0";

        msg.setData(UserAndPassword.getBytes());
        instance.doSendMessage(msg);
        String title = "Authenticating User...";
  	  	// The progress dialog saves this form as its return screen, so closing it in notifyProc
  	  	// brings the form back before this dialog is dismissed.
  	  	LongOperationDialog = new LongOperationDlg(display, title, instance.settings.nDefTimeout);
  	  	LongOperationDialog.display();
  	  	// When the progress dialog closes, dialogDismissed registers this dialog again for server
  	  	// replies.
  	  	LongOperationDialog.setDialogListener(this);
    }
    else if(c == noCommand)
    {
      dismiss(NO);
    }
  }
  
  public void notifyProc(Object userData, MCMessage msg)
  {
  	switch(msg.getMsgCode())
  	{
    case 1001:	// a LOGIN info message
       // Any LOGIN reply closes the progress dialog; a failed reply leaves the form up for another
       // try.
       if(LongOperationDialog != null) LongOperationDialog.dismiss(NO);
       // Success needs result 1 and a body. The body must be decimal integer text, or parseInt
       // throws out of notifyProc.
       if(msg.getResult() == 1 && msg.getData()!=null)
       {
    	   byte[] data = msg.getData();
    	   String sTemp = new String(data);
    	   instance.nToken = Integer.parseInt(sTemp);
    	   // The credentials are copied to the main instance only after the server accepts them.
    	   instance.CurrUserName = CurrUserName;
    	   instance.CurrPassword = CurrPassword; 
    	   instance.bConnected = true;       	   	       	   
           dismiss(YES);
       }
       break;
    default:
      break;
  	}
  }

  public void dialogDismissed(Dialog d, int answer)
  {
    // Registers for server replies again once the progress dialog has closed.
    instance.SetNotifyProc(this);
  }
  
  protected Displayable getDisplayable()
  {
    return form;
  }
}
