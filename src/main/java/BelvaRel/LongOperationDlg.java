/*
 * Shows a wait screen with a looping gauge driven by its own thread, and a command that dismisses
 * with OK. The gauge steps every 50 ms and wraps after about the timeout. dismiss and Stop both
 * end the thread; Stop also swaps the command for Close, removes the gauge and can show an error
 * text. Owners update messageItem directly while the operation runs.
 */
package BelvaRel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public class LongOperationDlg extends Dialog
                      implements CommandListener, Runnable {


  public static final int OK = 0;

  private int nCurrentValue,nMaxValue;

  private Thread   thread;
  private int      nSleep;
  private int      nTimeout;

  private volatile boolean bStopThread;

  protected Command command;

  protected Form form;

  ImageItem imageItem;
  Gauge gauge;
  StringItem messageItem;

  public LongOperationDlg(Display display, String message,
                      int Timeout){
    this(display, message, Timeout,
         null, null);
  }

  public LongOperationDlg(Display display, String message,int Timeout,
                      String title, String label){

    super(display);

    if(label == null){
      label = "Cancel";
    }

    if(message == null){
      message = "";
    }

    if(title == null){
      title = "Please, wait...";
    }

    command = new Command(label, Command.OK, 1);
    nCurrentValue=0;
    nSleep=50;
    nTimeout = Timeout;
    // The gauge advances one step per 50 ms sleep. A 5000 ms timeout gives 5000/50 - 1 = 99, so
    // the values run from 0 to 99 and one sweep of 100 steps takes about the timeout.
    nMaxValue = nTimeout/nSleep;
    nMaxValue--;

    form = new Form(title);

    form.setCommandListener(this);
    form.addCommand(command);

    try {
      jbInit();
    }

    catch(Exception e){
      e.printStackTrace();
    }

    if(message != null){
      messageItem.setLabel(message);
    }

   bStopThread = false;

   // The thread starts from the constructor at the lowest priority and loops until bStopThread is
   // set or thread no longer refers to it.
   thread = new Thread(this);

   thread.setPriority(Thread.MIN_PRIORITY);

   thread.start();
}

  public void dismiss(int code){
     // Sets the stop flag before the base dismissal, so the animation ends whether the user
     // cancelled or the owner closed the dialog.
     bStopThread=true;
    super.dismiss(code);
  }

  private void jbInit() throws Exception {
    imageItem = new ImageItem("", null,ImageItem.LAYOUT_DEFAULT,"");
    gauge = new Gauge("", false, nMaxValue, 0);
    messageItem = new StringItem("","");

    form.append(imageItem);
    form.append(gauge);
    form.append(messageItem);
  }


  public void run(){
    try {

      while(!bStopThread){
        Thread mythread = Thread.currentThread();
        if (mythread != thread) {
          break;
        }
        nCurrentValue++;
        if(nCurrentValue > nMaxValue){
          nCurrentValue = 0;
        }
        gauge.setValue(nCurrentValue);
        try{
          Thread.sleep(nSleep);
        }catch(InterruptedException ex1){
        }
      }
    }catch(Exception ex){
    }
  }

  public void commandAction(Command c, Displayable d){
    if(c == command){
      dismiss(OK);
    }
  }
  
  public void Stop(String Error){
     bStopThread = true;
     
     if(thread != null){
       // Interrupting wakes the sleeping thread, and nulling thread makes the identity check in
       // run end the loop.
       thread.interrupt();
     }
     thread = null;

     form.removeCommand(command);

     command = new Command("Close", Command.OK, 1);

     form.addCommand(command);
     // Index 1 is the gauge, appended second in jbInit, so the image and message items remain.
     form.delete(1);
     form.setCommandListener(this);
     
     if(Error != null){
      messageItem.setLabel(Error);
    }
  }
  
  protected Displayable getDisplayable(){
    return form;
  }
  
  
}
