/*
 * Shows a form with a popup of saved configuration names and connects to the one the user picks.
 * The popup is filled once, at construction, by splitting the shared settings' ConfList on '|'.
 * The entry equal to the current ConfigName is preselected. Connect loads the chosen configuration
 * into the shared Settings object and closes with YES. Back closes with NO and leaves the settings
 * untouched. The result code goes out through the inherited dismiss.
 */
package BelvaRel;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class SelectServerDlg extends Dialog implements CommandListener
{
     private BelvaRel_2 instance;

     /**
      * Result codes passed to dismiss, so a dialog listener can tell Connect from Back.
      */
     public static final int YES = 0;
     public static final int NO = 1;

     public SelectServerDlg(Display disp, BelvaRel_2 Instance)
     {
          // Null labels and title make the full constructor fall back to its built-in texts.
          this(disp, Instance, null, null, null);
     }

     public SelectServerDlg(Display disp, BelvaRel_2 Instance, String title,
               String yesLabel, String noLabel)
     {
          super(disp);

          instance = Instance;
          if (yesLabel == null)
          {
               yesLabel = "Connect";
          }
          if (noLabel == null)
          {
               noLabel = "Back";
          }

          yesCommand = new Command(yesLabel, Command.OK, 1);
          noCommand = new Command(noLabel, Command.CANCEL, 1);
          if (title == null)
          {
               title = "Select the server to connect";
          }

          form = new Form(title);
          form.setCommandListener(this);
          form.addCommand(yesCommand);
          form.addCommand(noCommand);
          choiceAlias = new ChoiceGroup("Server Name", ChoiceGroup.POPUP);
          // ConfList is read only here, so a dialog already built does not see names added to the
          // settings later.
          String ConfList = instance.settings.ConfList;

          if (ConfList.length() > 0)
          {
            // Splits on '|'. For "home|office|lab" the loop appends "home" and "office", and the
            // check below appends the remaining "lab". An empty segment, as in "a||b", is appended
            // as an empty entry. A trailing '|' adds nothing.
            int nFound = ConfList.indexOf('|');
            while (nFound != -1)
            {
                String Element = ConfList.substring(0, nFound);
                choiceAlias.append(Element, null);
                ConfList = ConfList.substring(nFound + 1);
                nFound = ConfList.indexOf('|');
            }
            if (ConfList.length() > 0)
            {
                choiceAlias.append(ConfList, null);
            }

          }

          // Select the appropriate element
          for (int i = 0; i < choiceAlias.size(); ++i)
          {
               // The match is exact and case-sensitive. If no entry matches, the popup keeps
               // whatever selection ChoiceGroup gives by default.
               if (instance.settings.ConfigName.compareTo(choiceAlias.getString(i)) == 0)
               {
                    choiceAlias.setSelectedIndex(i, true);
                    break;
               }
          }

          try
          {
               // An exception from append is swallowed, and the form is then shown without the
               // popup.
               form.append(choiceAlias);
          }
          catch(Exception ex1)
          {
          }

     }

     public void commandAction(Command c, Displayable d)
     {
          if (c == yesCommand)
          {
               String confName = choiceAlias.getString(choiceAlias.getSelectedIndex());

               // This opens the store for the picked name; a missing store resets the settings to
               // defaults (see Settings.LoadSettings).
               instance.settings.LoadSettings(confName);
               dismiss(YES);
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

     protected Form form;
     protected Command yesCommand;
     protected Command noCommand;

     protected ChoiceGroup choiceAlias;

}
