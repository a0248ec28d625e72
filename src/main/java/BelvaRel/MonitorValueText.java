/*
 * Shows one server variable's current and previous value on a form and drives a request-and-reply
 * polling loop through the BelvaRel_2 instance. GO sends a 1002 request and shows a wait dialog.
 * Each successful 1002 reply in notifyProc moves the shown value to "Last Value", shows the new
 * text and sends the next 1002 request, so the loop runs until Stop sends 1004. Select Variable
 * and, for structure variables, a member list feed their results back through dialogDismissed.
 * dialogDismissed first makes this object the notify target again. The form's commands are
 * switched between GO/Close/Select and Stop to match whether polling runs.
 */
package BelvaRel;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

import org.quarolio.MsgConnectME.MCBase.MCMessage;
import org.quarolio.MsgConnectME.MCBase.MCNotifyProc;

public class MonitorValueText extends Dialog implements CommandListener,MCNotifyProc, DialogListener
{
	private BelvaRel_2 instance;
	
	public MonitorValueText(Display display, BelvaRel_2 Instance)
    {
        this(display, Instance, null, null, null);
    }

    public MonitorValueText(Display display, BelvaRel_2 Instance, String title, 
                         String yesLabel, String noLabel)
    {
        super(display);
        
        instance = Instance;
        // From here on, server replies arrive in notifyProc below.
        instance.SetNotifyProc(this);
        if (yesLabel == null) yesLabel = "GO !";
        if (noLabel == null) noLabel = "Close";
        
        yesCommand = new Command(yesLabel, Command.OK, 1);
        noCommand = new Command(noLabel, Command.CANCEL, 1);
        StopCommand = new Command("Stop", Command.OK, 1);
        selectCommand = new Command("Select Variable", Command.OK, 1);
 
        if (title == null) title = "Monitor Variable";
        form = new Form(title);
        form.setCommandListener(this);
        // GO is offered only once a variable name is known; otherwise it is added when a selection
        // comes back with YES.
        if (instance.CurrVarName != null) form.addCommand(yesCommand);
        form.addCommand(noCommand);
        form.addCommand(selectCommand);
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private LongOperationDlg LongOperationDialog = null;
    private SelectVariableDialog SelectVariabledlg = null;
    private ChoiceFromListDialog ChoiceFromListDlg = null;

    public void commandAction(Command c, Displayable d)
    {
        // Any SCREEN-type command starts polling just like GO. Only Stop stays on the form while
        // requests are running.
        if (c == yesCommand || c.getCommandType() == Command.SCREEN) {
        	form.removeCommand(yesCommand);
        	form.removeCommand(noCommand);
        	form.removeCommand(selectCommand);
        	form.addCommand(StopCommand);
        	// 1002 asks for the value; the matching reply case sends the next 1002 itself, which
        	// keeps the loop going.
        	instance.SendMonitorVariableText(1002);
        	LongOperationDialog = new LongOperationDlg(display, "Getting Variable...", instance.settings.nDefTimeout);
    		LongOperationDialog.display();
    		// GO may be picked in the emulator's Menu, which is still on screen
    		LongOperationDialog.restore = form;
    		LongOperationDialog.setDialogListener(this);  
    		// TickerStates[4] marks the polling state; stopping and errors put back
    		// TickerStates[2] followed by the server name.
    		ticker.setString(instance.TickerStates[4]);
        }
        else if (c == StopCommand) {
        	// The 1004 reply is handled in notifyProc case 1004, which closes this wait dialog.
        	instance.SendMonitorVariableText(1004);
        	form.addCommand(yesCommand);
        	form.addCommand(noCommand);
        	form.addCommand(selectCommand);
        	form.removeCommand(StopCommand);
        	LongOperationDialog = new LongOperationDlg(display, "Stopping...", instance.settings.nDefTimeout);
    		LongOperationDialog.display();
    		LongOperationDialog.setDialogListener(this);  
    		ticker.setString(instance.TickerStates[2]+instance.settings.ServerName);
        }

        else if (c == noCommand)
        {
            // Closes this dialog and reports NO to its own listener.
            dismiss(NO);
        }
        else if (c == selectCommand)
        {
    		SelectVariabledlg = new SelectVariableDialog(display, instance);
    		SelectVariabledlg.display();
    		// a command picked in the emulator's Menu runs while the Menu is still on screen
    		SelectVariabledlg.restore = form;
    		SelectVariabledlg.setDialogListener(this); 
        }
    }
    /**
     * Codes passed to dismiss. notifyProc closes wait dialogs with NO, so that path never
     * triggers the extra stop request in dialogDismissed.
     */
    public static final int YES = 0;
    public static final int NO = 1;

    /**
     * Finds which child dialog closed by comparing references with the fields. Each branch clears
     * its field so a later close is not matched twice.
     */
    public void dialogDismissed(Dialog d, int code)
        {
    	    instance.SetNotifyProc(this);
    	    if (d == SelectVariabledlg) {
    	    	if (code == YES) {
    	    		// The chosen name replaces the current one. Form.addCommand ignores a command
    	    		// that is already present, so adding GO again is harmless.
    	    		instance.CurrVarName=SelectVariabledlg.VariableName;
				    variableItem.setLabel(instance.CurrVarName);
    	    		form.addCommand(yesCommand);
    	    	}
				SelectVariabledlg=null;
    	    }
    	    else if (d == LongOperationDialog){
   				// Cleared before the YES branch, because that branch may store a new wait dialog
   				// in the same field.
   				LongOperationDialog = null;
   				// Reached only when the wait dialog itself ends with YES; replies from notifyProc
   				// close it with NO instead.
   				if (code == YES) {
		        	// Same steps as the Stop command in commandAction, plus a restore target.
		        	instance.SendMonitorVariableText(1004);
		        	form.addCommand(yesCommand);
		        	form.addCommand(noCommand);
		        	form.addCommand(selectCommand);
		        	form.removeCommand(StopCommand);
		        	LongOperationDialog = new LongOperationDlg(display, "Stopping...", instance.settings.nDefTimeout);
		        	LongOperationDialog.display();
		        	// the closed wait dialog may still be on screen: come back to the form
		        	LongOperationDialog.restore = form;
		        	LongOperationDialog.setDialogListener(this);
		    		ticker.setString(instance.TickerStates[2]+instance.settings.ServerName);
	    	   }
    	    }
    	    else if (d == ChoiceFromListDlg){
				if (code == YES) {
					// The member is added to the name with a colon, e.g. "Motor" and member
					// "Speed" give "Motor:Speed". The value request is then sent for that combined
					// name.
					instance.CurrVarName+=":"+ChoiceFromListDlg.selected;
					instance.SendMonitorVariableText(1002);
					LongOperationDialog = new LongOperationDlg(display, "Getting Variable...", instance.settings.nDefTimeout);
					LongOperationDialog.display();
					LongOperationDialog.restore = form;
					LongOperationDialog.setDialogListener(this);
		    		ticker.setString(instance.TickerStates[4]);
	    	   }
				ChoiceFromListDlg=null;
    	    }
        }

    /**
     * Handles replies by message code. Each handled code first closes any open wait dialog with
     * NO.
     */
    public void notifyProc(Object userData, MCMessage msg)
    {
    	int msgCode = msg.getMsgCode();
    	switch (msgCode) 
    	{
    	/* reply to the stop command */
	    	case 1004:
	    	{
	    		// Closing with NO keeps dialogDismissed from sending yet another stop request.
	    		if (LongOperationDialog!=null) LongOperationDialog.dismiss(NO);
	    		// Any result other than 1 means the stop was refused; the form keeps the commands
	    		// already set for the stopped state.
	    		if (msg.getResult()!=1){
	    			Alert alert=new Alert("Error !");
		    		alert.setTimeout(Alert.FOREVER);
		    		alert.setString("Server could not accet Stop command for the variable "+instance.CurrVarName);
		    		display.setCurrent(alert);
	    		}
	    	}
	    	break;
	    	/* the member list of a structure: the user picks the member to monitor */
	    	case 1005:
	    	{
	    		if (LongOperationDialog!=null) LongOperationDialog.dismiss(NO);
	    		if (msg.getResult()==1 && msg.getData()!=null){
	    			// after the count and the structure name, each a tab, one member a line
	    			String sTemp=new String(msg.getData());
	    			// Example: "2\tMotor\tSpeed\nTemp\n" gives pos1 = 8, and the loop collects
	    			// "Speed" and "Temp". With fewer than two tabs, pos1 becomes 0, the loop never
	    			// runs and the list is empty. Text after the last newline is not collected.
	    			int pos1=sTemp.indexOf("\t", sTemp.indexOf("\t")+1)+1;
	    			Vector members=new Vector();
	    			for (int pos2=sTemp.indexOf("\n", pos1); pos1>0 && pos2!=-1; pos2=sTemp.indexOf("\n", pos1)){
	    				members.addElement(sTemp.substring(pos1, pos2));
	    				pos1=pos2+1;
	    			}
	    			String[] list=new String[members.size()];
	    			members.copyInto(list);
	    			ChoiceFromListDlg=new ChoiceFromListDialog(display, "Members of "+instance.CurrVarName, list);
	    			ChoiceFromListDlg.display();
	    			ChoiceFromListDlg.restore=form;
	    			ChoiceFromListDlg.setDialogListener(this);
	    		}
	    	}
	    	break;
	    	/* value reply without a follow-up request */
	    	case 1003:
	    	{
	    		if (LongOperationDialog!=null) LongOperationDialog.dismiss(NO);
	    		if (msg.getResult() == 1){
		    		if (msg.getData()!=null){
		    			byte[] data=msg.getData();
			    		String sTemp=new String(data);
			    		// A request state of 4 is lowered to 3 whenever a value arrives.
			    		if (instance.nRequestState ==4) instance.nRequestState=3;
			    		// The previous text moves down first, so the "***" placeholder becomes the
			    		// last value on the first reply.
			    		stringLastValue.setText(stringCurrValue.getText());
		    			stringCurrValue.setText(sTemp);
		    		}
	    		}
	    		else {
	    			ticker.setString(instance.TickerStates[2]+instance.settings.ServerName);
	    			Alert alert=new Alert("Error !");
		    		alert.setTimeout(Alert.FOREVER);
		    		alert.setString("Variable "+instance.CurrVarName+" Cannot be found on the Server "+instance.settings.ServerName);
		    		display.setCurrent(alert);
	    		}
	    	}
	    	break;
	    	
	    	/* polled value reply; each value triggers the next request */
	    	case 1002:
	    	{
	    		if (LongOperationDialog!=null) LongOperationDialog.dismiss(NO);
	    		// Results 1 and 8 are both shown as values. The next request is sent only when
	    		// data came with the reply; an empty reply ends the loop.
	    		if (msg.getResult()==1 || msg.getResult()==8){
		    		if (msg.getData()!=null){
		    			byte[] data=msg.getData();
			    		String sTemp=new String(data);
			    		if (instance.nRequestState ==4) instance.nRequestState=3;
			    		stringLastValue.setText(stringCurrValue.getText());
		    			stringCurrValue.setText(sTemp);
		    			instance.SendMonitorVariableText(1002);
		    		}
	    		}
	    		else if (msg.getResult() == 1001 ) {
	    			Alert alert=new Alert("Error !");
		    		alert.setTimeout(Alert.FOREVER);
		    		alert.setString("Variable "+instance.CurrVarName+" requires more a more privileged user. Please, use the Login Service to change your default login online or change your default login settins");
		    		display.setCurrent(alert);
	    			ticker.setString(instance.TickerStates[2]+instance.settings.ServerName);
	    		}
	    		else if (msg.getResult() == 3 ) {
	    			ticker.setString(instance.TickerStates[2]+instance.settings.ServerName);
	    			Alert alert=new Alert("Error !");
		    		alert.setTimeout(Alert.FOREVER);
		    		alert.setString("Variable "+instance.CurrVarName+" Cannot be found on the Server "+instance.settings.ServerName);
		    		display.setCurrent(alert);
	    		}
	    		else if (msg.getResult() == 7){
	    			// get member list !
	    			instance.SendGetVariableList(instance.CurrVarName);
	    			LongOperationDialog = new LongOperationDlg(display, "Variable "+instance.CurrVarName+" is a complex variable type. Getting member list...", instance.settings.nDefTimeout);
	    			LongOperationDialog.display();
	    			LongOperationDialog.restore = form;
		    		LongOperationDialog.setDialogListener(this);  
	    		}
	    	}
	    	break;
		}
    }
    
    /**
     * The form is the screen this dialog shows.
     */
    protected Displayable getDisplayable()
    {
        return form;
    }

    protected Form form;
    protected Command noCommand;
    protected Command yesCommand;
    protected Command StopCommand;
    protected Command selectCommand;
    
    Ticker ticker;
    StringItem variableItem;
    StringItem stringCurrValue;
    StringItem stringLastValue;

    /**
     * Builds the items in display order: variable name (used as a label, possibly null), current
     * value, last value. The ticker starts with the TickerStates[2] text.
     */
    private void jbInit() throws Exception {
    	variableItem = new StringItem(instance.CurrVarName,"");
    	stringCurrValue = new StringItem("Current Value ","***");
    	stringLastValue = new StringItem("Last Value ","***");
    	ticker = new Ticker(instance.TickerStates[2]+instance.settings.ServerName);
    	form.setTicker(ticker);
        form.append(variableItem);
        form.append(stringCurrValue);
        form.append(stringLastValue);
    }

}
