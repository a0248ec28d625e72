/*
 * Runs a phone client for a plant server: a two-second splash, then an implicit list of services
 * whose selections open dialogs. Connect builds a new messenger and socket transport, starts a
 * thread that pumps the messenger, and sends the login. Each reply is moved to the event thread
 * with callSerially and handed to whichever MCNotifyProc SetNotifyProc registered last: the MIDlet
 * itself while connecting, a dialog afterwards. Dialogs call the Send methods, which put the
 * session token into param1. Send delays a request issued from inside the handler of its own
 * reply, so replies drive the polling. Disconnect undoes all of this and returns at once when
 * there is nothing to undo.
 */
package BelvaRel;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import org.quarolio.MsgConnectME.MCBase.EMCError;
import org.quarolio.MsgConnectME.MCBase.MCErrorProc;
import org.quarolio.MsgConnectME.MCBase.MCMessage;
import org.quarolio.MsgConnectME.MCBase.MCMessenger;
import org.quarolio.MsgConnectME.MCBase.MCNotifyProc;
import org.quarolio.MsgConnectME.MCBase.MCTimeoutProc;
import org.quarolio.MsgConnectME.MCCompression.MCZLibCompression;
import org.quarolio.MsgConnectME.MCSealing.MCAdlerSealing;
import org.quarolio.MsgConnectME.MCSealing.MCCRC32Sealing;
import org.quarolio.MsgConnectME.MCSealing.MCMD5Sealing;
import org.quarolio.MsgConnectME.MCSocket.MCInetTransport;
import org.quarolio.MsgConnectME.MCSocket.MCSocketTransport;

/**
 * The MIDlet: the splash (Main), then the main menu of services. It holds the connection to the
 * plant's server, one MCMessenger with a client-mode socket transport, and builds every request
 * the dialogs send; each reply goes to the dialog registered with SetNotifyProc.
 */
public class BelvaRel_2 extends MIDlet implements CommandListener, DialogListener, MCNotifyProc,
                                                  MCTimeoutProc, MCErrorProc, Runnable
{
     /** The screen a full-screen canvas gets; SynopticCanvas.sizeChanged updates them. */
     public static int nWidth;
     public static int nHeight;
     public static int nNumColors;
     public static boolean bIsColor;
     /**
      * The platform name from the microedition.platform property, sent in the login body; it is
      * null when the platform does not define that property.
      */
     public static String sLocalID;

     public Settings settings;
     /**
      * The variable that codes 1002 and 1004 carry as their data.
      */
     public String CurrVarName;
     /**
      * Reset to null by every new Connect.
      */
     public Vector VariableArray;
     public SynopticCanvas synopticCanvas;
     /**
      * The ticker texts, by nRequestState. States 1 and 2 are followed by the server name.
      */
     public String[] TickerStates = {"Not connected", "Connecting to ", "Connected to ",
                                     "Monitoring a variable", "Getting the variable value..."};
     /**
      * 0 not connected, 1 connecting, 2 connected, 3 monitoring a variable, 4 getting its value.
      */
     public int nRequestState = 0;
     /**
      * The session token parsed from the login reply and sent as param1 of every request Send
      * builds; it is 0 while no one is logged in.
      */
     public int nToken = 0;
     /** param2 of the screen poll: 0 asks for the whole screen, 1 for what changed. */
     public int nMonitorsScreenPoll = 0;
     public String CurrUserName;
     public String CurrPassword;
     /**
      * Set only by an accepted login reply and cleared by Disconnect; while it is false,
      * commandAction refuses every service except Connect, Settings and Exit.
      */
     public boolean bConnected = false;

     private static final String QUEUE = "BelvaRel";
     /**
      * The order of this array fixes the indexes that commandAction tests: 0 is Connect, 8 is
      * Settings and 9 is Exit.
      */
     private static final String[] Services = {"Connect", "Login", "Monitor Variable",
               "Screen-Synoptic", "Alarm List", "Historical Log", "Data Logger/Recipes",
               "Trace DB", "Settings", "Exit"};
     /**
      * Static, so that GetMainDisplayable can hand it out without a MIDlet reference; it is null
      * until startApp runs.
      */
     private static List mainList;

     private Display display;
     private Ticker ticker;
     private Timer timer;
     private MCMessenger messenger;
     private MCSocketTransport transport;
     /**
      * Receives every reply; each registration replaces the previous one, so only the latest
      * receiver hears replies.
      */
     private MCNotifyProc notifyProc;
     /** Repeated requests waiting for their poll time, by message code. */
     private Hashtable pending = new Hashtable();
     /**
      * Counts consecutive failures since the last reply; SendFailed compares it with
      * settings.nMaxErrors.
      */
     private int nErrors;
     /**
      * These hold the code and result of the reply being dispatched. nReplyCode is 0 outside
      * dispatch, and that is how Send tells a repeat from a fresh request.
      */
     private int nReplyCode;
     private int nReplyResult;

     /**
      * Kept so dialogDismissed can tell which dialog closed; connectDlg becomes null once the wait
      * ends.
      */
     private LongOperationDlg connectDlg;
     private SelectServerDlg serverDlg;
     private EnterPasswordDlg loginDlg;
     private ConfirmationDialog exitDlg;

     public static Displayable GetMainDisplayable()
     {
          return mainList;
     }

     protected void startApp()
     {
          // startApp runs again when the MIDlet resumes after pauseApp; an existing display means
          // setup is already done, and repeating it would rebuild the menu and the timer.
          if (display != null)
               return;
          display = Display.getDisplay(this);
          nNumColors = display.numColors();
          bIsColor = display.isColor();
          sLocalID = System.getProperty("microedition.platform");
          // This canvas is never shown. It is switched to full-screen only to measure the whole
          // screen, and the size goes to the server in the login body.
          Canvas full = new Canvas()
          {
               protected void paint(Graphics g)
               {
               }
          };
          full.setFullScreenMode(true);
          nWidth = full.getWidth();
          nHeight = full.getHeight();

          settings = new Settings();
          ticker = new Ticker(TickerStates[0]);
          mainList = new List("BelvaRel", List.IMPLICIT, Services, null);
          mainList.setTicker(ticker);
          mainList.setCommandListener(this);
          timer = new Timer();

          // The splash stays for 2000 ms, then the timer thread switches to the menu.
          display.setCurrent(new Main());
          timer.schedule(new TimerTask()
          {
               public void run()
               {
                    display.setCurrent(mainList);
               }
          }, 2000);
     }

     protected void pauseApp()
     {
     }

     protected void destroyApp(boolean unconditional)
     {
          // Disconnect stops the pumping thread and the pending polls; cancelling the timer then
          // ends its thread, so nothing fires after exit.
          Disconnect();
          timer.cancel();
     }

     public void commandAction(Command c, Displayable d)
     {
          // Only a selection in the implicit list counts; other commands are ignored.
          if (c != List.SELECT_COMMAND)
               return;
          // Connect, Settings and Exit are tested before bConnected, so they work offline; every
          // other index needs a live session.
          int nService = mainList.getSelectedIndex();
          Dialog dlg = null;
          if (nService == 0)
          {
               // With an empty ConfList the server dialog is never opened.
               if (settings.ConfList.length() == 0)
                    dlg = new MessageDialog(display, "No configuration is stored yet: add one in Settings first.");
               else
                    dlg = serverDlg = new SelectServerDlg(display, this);
          }
          else if (nService == 8)
               dlg = new SettingsDialog(display, this);
          else if (nService == 9)
               dlg = exitDlg = new ConfirmationDialog(display, "Exit BelvaRel?");
          else if (!bConnected)
               dlg = new MessageDialog(display, "Not connected: connect to a server first.");
          else if (nService == 1)
               dlg = loginDlg = new EnterPasswordDlg(display, this, "Log in as another user");
          else if (nService == 2)
               dlg = new MonitorValueText(display, this);
          else if (nService == 3)
               dlg = new SelectScreenDlg(display, this);
          else if (nService == 4)
               dlg = new GetAlarmListDlg(display, this);
          else if (nService == 5)
               dlg = new GetHisLogEntriesDlg(display, this);
          else if (nService == 6)
               dlg = new GetDLREntriesDlg(display, this);
          else if (nService == 7)
               dlg = new GetTraceDBEntriesDlg(display, this);
          // The dialog is shown first and gets its listener afterwards; through the kept
          // references, dialogDismissed then tells which dialog closed.
          if (dlg != null)
          {
               dlg.display();
               dlg.setDialogListener(this);
          }
     }

     public void dialogDismissed(Dialog d, int answer)
     {
          // Only the Yes of the server dialog connects; any other answer just closes it.
          if (d == serverDlg && answer == SelectServerDlg.YES)
               Connect();
          else if (d == exitDlg && answer == ConfirmationDialog.YES)
          {
               // destroyApp is called by hand before notifyDestroyed, because the platform does
               // not call destroyApp when a MIDlet ends itself this way.
               destroyApp(true);
               notifyDestroyed();
          }
          // the wait dialog of a new connection: its Cancel gives up connecting, a reply closes it
          // with 1
          else if (d == connectDlg)
          {
               // Cleared first, so a later reply or failure does not dismiss it again.
               connectDlg = null;
               if (answer == LongOperationDlg.OK)
                    Disconnect();
          }
          else if (d == loginDlg && answer == EnterPasswordDlg.YES)
          {
               // After the new user's login, the state returns to plain connected.
               nRequestState = 2;
               UpdateTicker();
          }
     }

     //************************************************
     // The connection
     //************************************************
     private void Connect()
     {
          // Drops any earlier connection, so each Connect starts with a new messenger and its own
          // pumping thread.
          Disconnect();
          messenger = new MCMessenger();
          // expired requests are found within a second
          messenger.setCleanupInterval(1000);
          transport = new MCSocketTransport();
          transport.setTransportMode(MCInetTransport.stmClient);
          // The connection timeout is nDefTimeout divided by 1000: 30000 gives 30, and any value
          // below 1000 gives 0.
          transport.setConnectionTimeout(settings.nDefTimeout / 1000);
          if (settings.bUseCompressor > 0)
          {
               try
               {
                    // Built with 6. If the constructor throws EMCError, the error is dropped and
                    // the transport runs without a compressor.
                    transport.setCompressor(new MCZLibCompression(6));
               }
               catch (EMCError e)
               {
               }
          }
          // nSealing is the index in SettingsDialog's sealing items: None, MD5, CRC32, Adler
          if (settings.nSealing == 1)
               transport.setSealer(new MCMD5Sealing());
          else if (settings.nSealing == 2)
               transport.setSealer(new MCCRC32Sealing());
          else if (settings.nSealing == 3)
               transport.setSealer(new MCAdlerSealing());
          // nDeviceType: Generic (Fast), Generic (Slow), BlackBerry (WIFI), BlackBerry (SIM)
          if (settings.nDeviceType == 1)
               transport.setUseSlowConnection(true);
          else if (settings.nDeviceType == 2)
               transport.setParameters("interface=wifi");
          else if (settings.nDeviceType == 3)
               transport.setParameters("deviceside=true");
          transport.setMessenger(messenger);
          transport.setActive(true);
          // run reads messenger when it starts, so the thread is started only after messenger
          // holds the new instance and the transport is active.
          new Thread(this).start();

          // Session state is reset before the login goes out, so the reply is not judged against
          // the old token or error count.
          nErrors = 0;
          nToken = 0;
          VariableArray = null;
          nRequestState = 1;
          UpdateTicker();
          // The MIDlet itself takes the login reply; its notifyProc ignores everything except code
          // 1001 in state 1.
          SetNotifyProc(this);
          // the LOGIN of the configuration's default user, with the body EnterPasswordDlg sends
          MCMessage msg = new MCMessage();
          msg.setMsgCode(1001);
          msg.setParam1(7777);
          // The login body is tab-separated: user, password, screen width and height, number of
          // colours, platform, GMT difference and a final 0.
          msg.setData((settings.UserName + "\t" + settings.Password + "\t" + nWidth + "\t" + nHeight
                    + "\t" + nNumColors + "\t" + sLocalID + "\t" + settings.nGMTTimeDiff + "\t0").getBytes());
          // The wait dialog gets the same nDefTimeout that the request is sent with.
          connectDlg = new LongOperationDlg(display, "Connecting to " + settings.ServerName + "...", settings.nDefTimeout);
          connectDlg.display();
          // the server dialog just closed may still be current
          connectDlg.restore = mainList;
          connectDlg.setDialogListener(this);
          // Sent last, so connectDlg and its listener already exist when the reply or a failure is
          // handled.
          doSendMessage(msg);
     }

     private void Disconnect()
     {
          // The transport is read into a local, and the fields are nulled before it is
          // deactivated. As a result run sees messenger change and ends, doSendMessage drops later
          // sends, and a second call returns at once.
          MCSocketTransport t = transport;
          if (t == null)
               return;
          transport = null;
          messenger = null;
          // The tasks are cancelled under the same lock they check, and only after messenger is
          // null, so a task that is already running finds no messenger to send with.
          synchronized (pending)
          {
               for (java.util.Enumeration e = pending.elements(); e.hasMoreElements();)
                    ((TimerTask) e.nextElement()).cancel();
               pending.clear();
          }
          t.setActive(false);
          bConnected = false;
          nToken = 0;
          nRequestState = 0;
          UpdateTicker();
     }

     private void UpdateTicker()
     {
          // States 1 and 2 get the server name appended: state 2 with server "plant" gives
          // "Connected to plant".
          String text = TickerStates[nRequestState];
          if (nRequestState == 1 || nRequestState == 2)
               text += settings.ServerName;
          ticker.setString(text);
     }

     /**
      * Dispatches the messenger's replies until the connection ends.
      */
     public void run()
     {
          // Each connection's thread keeps its own messenger and stops once Disconnect or a new
          // Connect replaces it.
          MCMessenger m = messenger;
          while (m != null && m == messenger)
          {
               try
               {
                    // Exceptions are swallowed so that one failed wait does not end the loop.
                    m.waitMessageEx(50);
               }
               catch (Exception e)
               {
               }
          }
     }

     /**
      * The reply to the LOGIN of a new connection.
      */
     public void notifyProc(Object userData, MCMessage msg)
     {
          // Any reply other than the login is ignored, and so is a login reply after the connect
          // phase; a login reply that arrives after Cancel finds state 0.
          if (msg.getMsgCode() != 1001 || nRequestState != 1)
               return;
          if (connectDlg != null)
               connectDlg.dismiss(1);
          // Result 1 with data accepts the login. The data is the token as decimal text, so "4711"
          // gives 4711.
          if (msg.getResult() == 1 && msg.getData() != null)
          {
               nToken = Integer.parseInt(new String(msg.getData()));
               CurrUserName = settings.UserName;
               CurrPassword = settings.Password;
               bConnected = true;
               nRequestState = 2;
               UpdateTicker();
          }
          else
          {
               // Disconnect runs before Tell, so the ticker already reads "Not connected" under
               // the message.
               Disconnect();
               Tell("The server " + settings.ServerName + " refused the login of user " + settings.UserName + ".");
          }
     }

     public void timeoutProc(Object sender, MCMessage message)
     {
          // A timeout is counted as an error with code 0.
          errorProc(sender, message, 0);
     }

     public void errorProc(Object Sender, MCMessage Msg, int ErrorCode)
     {
          // SendFailed is queued with callSerially so that it runs on the event thread, as reply
          // handling does; ErrorCode is not used.
          display.callSerially(new Runnable()
          {
               public void run()
               {
                    SendFailed();
               }
          });
     }

     /**
      * A LOGIN of a new connection that fails means the server cannot be reached; otherwise
      * nMaxErrors failures in a row end the connection. Either way the user is told.
      */
     private void SendFailed()
     {
          String text;
          // Take nMaxErrors = 3: after a reply, the first two failures are only counted and the
          // third disconnects. Any reply resets nErrors to 0.
          if (nRequestState == 1)
               text = "The server " + settings.ServerName + ":" + settings.nServerPort + " cannot be reached.";
          else if (++nErrors >= settings.nMaxErrors)
               text = "The connection to " + settings.ServerName + " was lost.";
          else
               return;
          // A null transport means the connection was already closed, for instance by a failure
          // queued earlier, so the user is told only once.
          if (transport == null)
               return;
          if (connectDlg != null)
               connectDlg.dismiss(1);
          Disconnect();
          Tell(text);
     }

     /**
      * Shows a message that returns to the menu; the wait dialog just closed may still be current.
      */
     private void Tell(String text)
     {
          MessageDialog dlg = new MessageDialog(display, text);
          dlg.display();
          dlg.restore = mainList;
     }

     public void SetNotifyProc(MCNotifyProc proc)
     {
          // The last caller wins; a dialog that registers itself stops every earlier receiver from
          // getting replies.
          notifyProc = proc;
     }

     /**
      * Sends a request to the server's queue; its reply, under the request's code, goes to the
      * dialog registered with SetNotifyProc.
      */
     public void doSendMessage(MCMessage msg)
     {
          // Read once, so a Disconnect cannot null it between the test and the use; without a
          // messenger the request is dropped silently.
          MCMessenger m = messenger;
          if (m == null)
               return;
          msg.setDataType(MCMessage.bdtVar);
          try
          {
               // The address has the form SOCKET:server:port|BelvaRel, for example
               // SOCKET:plant:5000|BelvaRel; the MIDlet serves as both the timeout handler and the
               // error handler.
               m.sendMessageTimeoutCallback("SOCKET:" + settings.ServerName + ":" + settings.nServerPort + "|" + QUEUE,
                         msg, settings.nDefTimeout, new MCNotifyProc()
                         {
                              public void notifyProc(final Object userData, final MCMessage reply)
                              {
                                   // handled on the event thread, as the key presses are
                                   display.callSerially(new Runnable()
                                   {
                                        public void run()
                                        {
                                             // Any reply ends a run of failures.
                                             nErrors = 0;
                                             nReplyCode = reply.getMsgCode();
                                             nReplyResult = reply.getResult();
                                             // nReplyCode and nReplyResult stay set for the whole
                                             // handler call, so a Send made inside the handler
                                             // counts as a repeat of this code. Resetting
                                             // nReplyCode afterwards keeps later sends immediate.
                                             MCNotifyProc proc = notifyProc;
                                             if (proc != null)
                                                  proc.notifyProc(userData, reply);
                                             nReplyCode = 0;
                                        }
                                   });
                              }
                         }, this, this, null, null);
          }
          catch (EMCError e)
          {
               // A send that throws is counted like a delivery failure.
               SendFailed();
          }
     }

     /**
      * A request sent while the reply to the same code is handled repeats it. After "still working"
      * (5), and always for the variable monitor, the repeat waits: nDefMonitorsScreenPollTime ms
      * for the variable and screen polls, nDefPollTime seconds for the others.
      */
     private void Send(final int code, int param2, String data)
     {
          final MCMessage msg = new MCMessage();
          msg.setMsgCode(code);
          // Every request carries the session token in param1.
          msg.setParam1(nToken);
          msg.setParam2(param2);
          if (data != null)
               msg.setData(data.getBytes());
          long pause = 0;
          // Example: while a 1016 reply with result 5 is handled and nDefPollTime is 2, a new 1016
          // waits 2000 ms. A 1002 repeat always waits nDefMonitorsScreenPollTime ms, and a 1023
          // repeat waits only after result 5; a Send made outside a handler never waits.
          if (code == nReplyCode && (nReplyResult == 5 || code == 1002))
               pause = (code == 1002 || code == 1023) ? settings.nDefMonitorsScreenPollTime : settings.nDefPollTime * 1000L;
          // Any older waiting repeat of this code is dropped, so at most one request waits per
          // code, and an immediate send replaces a delayed one.
          CancelPending(code);
          // A pause of 0 or less, such as a poll time set to 0, sends at once.
          if (pause <= 0)
          {
               doSendMessage(msg);
               return;
          }
          TimerTask task = new TimerTask()
          {
               public void run()
               {
                    synchronized (pending)
                    {
                         // The task sends only if it is still the registered one. After a
                         // CancelPending or a newer Send for the same code it stays silent, even
                         // when cancel came too late to stop run.
                         if (pending.get(new Integer(code)) != this)
                              return;
                         pending.remove(new Integer(code));
                    }
                    doSendMessage(msg);
               }
          };
          // The task is registered before it is scheduled, so the identity check in run always
          // finds it.
          synchronized (pending)
          {
               pending.put(new Integer(code), task);
          }
          timer.schedule(task, pause);
     }

     private void CancelPending(int code)
     {
          synchronized (pending)
          {
               TimerTask task = (TimerTask) pending.remove(new Integer(code));
               if (task != null)
                    task.cancel();
          }
     }

     //************************************************
     // The requests, per the protocol the server keeps
     //************************************************
     /**
      * 1002 reads and keeps monitoring CurrVarName, 1004 stops. A repeated read after Stop is
      * dropped.
      */
     public void SendMonitorVariableText(int code)
     {
          if (code == 1002)
          {
               // State 3 or 4 means monitoring is live; any other state during handling of a 1002
               // reply means monitoring was stopped.
               if (nReplyCode == 1002 && nRequestState != 3 && nRequestState != 4)
                    return;
               nRequestState = 4;
          }
          else
          {
               // Any other code stops monitoring: the state falls back to connected, and a waiting
               // 1002 repeat is cancelled before the stop goes out.
               nRequestState = 2;
               CancelPending(1002);
          }
          Send(code, 0, CurrVarName);
     }

     /** No name: the user's variables; a structure's name: its members. */
     public void SendGetVariableList(String structure)
     {
          // A null structure sends the request with no data.
          Send(1005, 0, structure);
     }

     public void SendFetchHisLogEntries(int eventType, int maxEntries)
     {
          // The event type goes in the data as decimal text, and the entry limit goes in param2.
          Send(1012, maxEntries, String.valueOf(eventType));
     }

     public void SendFetchDLREntries(String name, int maxEntries)
     {
          Send(1013, maxEntries, name);
     }

     public void SendFetchTraceDBEntries(String variable, int maxEntries)
     {
          Send(1014, maxEntries, variable);
     }

     public void SendGetAlarmListEntries(int filter, String area, String text)
     {
          // Area and text are joined by a tab into one data string, and the filter goes in param2.
          Send(1015, filter, area + "\t" + text);
     }

     public void SendPollAlarmListEntries(int first, int maxEntries)
     {
          // first goes in the data as text and the limit in param2; a 1016 repeat sent from its
          // own handler waits the poll time after result 5.
          Send(1016, maxEntries, String.valueOf(first));
     }

     public void SendStopAlarmListEntries()
     {
          // The waiting 1016 poll is cancelled first, so no poll follows the stop.
          CancelPending(1016);
          Send(1017, 0, null);
     }

     /** -1 acknowledges all. */
     public void SendAckAlarmListEntries(int id)
     {
          Send(1018, id, null);
     }

     /** -1 resets all. */
     public void SendResetAlarmListEntries(int id)
     {
          Send(1019, id, null);
     }

     /** An empty name opens the startup screen. */
     public void SendOpenScreen(String name)
     {
          // An empty name is sent as zero-length data, whereas null would send no data at all.
          Send(1022, 0, name);
     }

     public void SendMonitorScreenData()
     {
          // nMonitorsScreenPoll goes in param2; a repeat sent from the 1023 handler waits
          // nDefMonitorsScreenPollTime ms, but only after result 5.
          Send(1023, nMonitorsScreenPoll, null);
     }

     /** pos is x | y<<16. */
     public void SendMouseDown(int pos)
     {
          // Example: x = 10 and y = 20 give 10 | 20<<16 = 1310730; each coordinate must lie in
          // 0..65535.
          Send(1024, pos, null);
     }

     public void SendMouseUp(int pos)
     {
          Send(1025, pos, null);
     }

     public void SendMouseMove(int pos)
     {
          Send(1026, pos, null);
     }

     public void SendKeyDown(int key)
     {
          // The key code goes in param2 unchanged.
          Send(1027, key, null);
     }

     public void SendKeyUp(int key)
     {
          Send(1028, key, null);
     }

     public void SendSizeChanged(int width, int height)
     {
          // Packed like the pointer positions: a 240 by 320 screen gives 240 | 320<<16 = 20971760.
          Send(1029, width | (height << 16), null);
     }

     public void SendNumericEntry(String value)
     {
          // The entered value goes as text data.
          Send(1031, 0, value);
     }
}
