/*
 * Edits the connection settings held in instance.settings and manages a list of named
 * configurations on a single form. The constructor builds the form and its commands, then jbInit
 * fills the fields from settings and splits the '|'-separated ConfList into the popup, with index
 * 0 reserved for the default entry. itemStateChanged shows a chosen configuration through
 * SetValues, while commandAction copies the fields back through GetValues before saving, adding or
 * removing configurations and rewriting ConfList. Save and Cancel end by calling dismiss with YES
 * or NO.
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
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public class SettingsDialog extends Dialog implements CommandListener, ItemStateListener
{
  /**
   * Result codes passed to dismiss: YES after a save, NO after cancel.
   */
  public static final int YES = 0;
  public static final int NO = 1;
  
  /**
   * SetValues fills only the string fields, while GetValues fills all of them, so the ints keep
   * their last parsed values between calls.
   */
  public String  strConfigName;
  public String  strServerName;
  public int     nServerPort;
  public int     nTimeout;
  public int     nGMTTimeDiff;
  public String  strUserName;
  public String  strPassword;
  
  /**
   * Label of entry 0 in choiceConf; it is never written into ConfList, so the rebuild loops start
   * at index 1.
   */
  private static String strDefConfig = "(default)";
  
  /**
   * Owner whose settings object every method reads and writes.
   */
  private BelvaRel_2 instance;
  
  protected Form form;
  protected Command noCommand;
  protected Command yesCommand;
  protected Command addCommand;
  protected Command removeCommand;
  
  TextField ConfigName;
  TextField ServerName;
  TextField ServerPort;
  TextField Timeout;
  TextField UserName;
  TextField Password;
  TextField GMTTimeDiff;
  
  /**
   * Entry 0 is always the default label; entries from 1 on follow ConfList in order.
   */
  ChoiceGroup choiceConf;
  ChoiceGroup securityChoice;
  ChoiceGroup sealingChoice;
  ChoiceGroup deviceChoice;
  
  //************************************************
  // Constructor
  //************************************************
  public SettingsDialog( Display display, BelvaRel_2 Instance)
  {
    // Passing nulls makes the other constructor fall back to the labels "Save" and "Cancel" and
    // the title "Settings".
    this( display, Instance, null, null, null);
  }
  //************************************************
  public SettingsDialog( Display display, BelvaRel_2 Instance, 
                         String title, String yesLabel, String noLabel)
  {
    super( display);
    
    instance = Instance;
    
    if (yesLabel == null)
      yesLabel = "Save";
    if (noLabel == null)
      noLabel = "Cancel";
    
    //add commands to form
    yesCommand = new Command(yesLabel, Command.OK, 1);
    noCommand = new Command(noLabel, Command.CANCEL, 1);
    // Add and Remove are ITEM commands with priorities 2 and 3, so they rank after Save and
    // Cancel.
    addCommand = new Command("Add", Command.ITEM, 2);
    removeCommand = new Command("Remove", Command.ITEM, 3);
    
    if (title == null)
      title = "Settings";
    form = new Form(title);
    form.setCommandListener(this);
    // Registering the item listener makes a new selection in choiceConf call itemStateChanged.
    form.setItemStateListener(this);

    form.addCommand(yesCommand);
    form.addCommand(noCommand);
    form.addCommand(addCommand);
    form.addCommand(removeCommand);
    
    try
    {
      // jbInit reads instance.settings, so instance must be assigned before this call.
      jbInit();
    }
    catch( Exception e)
    {
      e.printStackTrace();
    }
  }
  //************************************************
  private void jbInit() throws Exception
  {
    choiceConf = new ChoiceGroup( "Configurations List", ChoiceGroup.POPUP);
    choiceConf.append( strDefConfig, null); // set it in the local list
    String ConfList = instance.settings.ConfList;
    // build the configuration list from settings' saved config list
    int nFound;
    // Split example: ConfList "home|work" finds '|' at 4, appends "home", keeps "work", then
    // appends that remainder after the loop. An empty ConfList leaves only the default entry.
    if (ConfList.length() > 0)
    {
      nFound = ConfList.indexOf( '|');
      while (nFound != -1)
      {
        choiceConf.append( ConfList.substring( 0, nFound), null);
        ConfList = ConfList.substring( nFound+1);
        nFound = ConfList.indexOf( '|');
      }
      // A trailing '|' leaves an empty remainder, which this check skips.
      if (ConfList.length() > 0)
        choiceConf.append( ConfList, null);
    }
    
    try
    {
      ConfigName = new TextField("Configuration Name", instance.settings.ConfigName, 256, 0);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      ServerName = new TextField("Server Name or Address", instance.settings.ServerName, 256, 0);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      // NUMERIC limits entry to an integer, which GetValues parses back with Integer.parseInt.
      ServerPort = new TextField("Server Port", String.valueOf( instance.settings.nServerPort), 15, TextField.NUMERIC);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      UserName = new TextField("Default UserName", instance.settings.UserName, 15, 0);
    }
    catch( Exception e)
    {
    }
    
    
    try
    {
      Password = new TextField("Default User Password", instance.settings.Password, 15, TextField.PASSWORD);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      Timeout = new TextField("Timeout", String.valueOf( instance.settings.nDefTimeout), 15, TextField.NUMERIC);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      // NUMERIC also allows a leading minus sign, so a negative GMT offset can be entered.
      GMTTimeDiff = new TextField("GMT", String.valueOf( instance.settings.nGMTTimeDiff), 15, TextField.NUMERIC);
    }
    catch( Exception e)
    {
    }
    
    //*******************************************************************
    // security schemes
    //*******************************************************************
    String[] securityItems = {"Compress", "Encrypt"};
    // Index 0 is Compress and index 1 is Encrypt; SetValues and GetValues rely on this order for
    // their flag arrays.
    securityChoice = new ChoiceGroup( "Data Security", ChoiceGroup.MULTIPLE, securityItems, null);

    String[] sealingItems = {"None", "MD5", "CRC32", "Adler"};
    sealingChoice = new ChoiceGroup( "Data Sealing", ChoiceGroup.EXCLUSIVE, sealingItems, null);

    // set the state of the ChoiceGroup items
    securityChoice.setSelectedIndex( 0, (instance.settings.bUseCompressor > 0));
    securityChoice.setSelectedIndex( 1, (instance.settings.bUseEncryptor  > 0));
    // nSealing is used directly as an index, so it must be 0 to 3 (None, MD5, CRC32, Adler), or
    // setSelectedIndex throws IndexOutOfBoundsException.
    sealingChoice.setSelectedIndex( instance.settings.nSealing, true);
    
    //*******************************************************************
    // hardware device type
    //*******************************************************************
    String[] deviceItems = {"Generic (Fast)", "Generic (Slow)", "BlackBerry (WIFI)", "BlackBerry (SIM)"};
    deviceChoice = new ChoiceGroup( "Device Type", ChoiceGroup.POPUP, deviceItems, null);
    // nDeviceType must likewise be 0 to 3 to match deviceItems.
    deviceChoice.setSelectedIndex( instance.settings.nDeviceType, true);
    
    
    // The order of these appends sets the on-screen order, with GMT last.
    try
    {
      form.append( choiceConf);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      form.append( ConfigName);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      form.append( ServerName);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      form.append( ServerPort);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      form.append( Timeout);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      form.append( UserName);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      form.append( Password);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      form.append( securityChoice);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      form.append( sealingChoice);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      form.append( deviceChoice);
    }
    catch( Exception e)
    {
    }
    
    try
    {
      form.append( GMTTimeDiff);
    }
    catch( Exception e)
    {
    }
    
  }
  //************************************************
  public void SetValues( String server, int serverPort, String user, String pass, int timeout)
  {
  }
  //************************************************
  public void SetValues()
  {
    // Refreshes the form from settings. '|' becomes '_' because '|' separates ConfList entries: "
    // my|cfg " shows as "my_cfg".
    strConfigName = instance.settings.ConfigName.trim().replace('|','_');
    ConfigName.setString( strConfigName);
    strServerName = instance.settings.ServerName;
    ServerName.setString( strServerName);
    ServerPort.setString( String.valueOf( instance.settings.nServerPort));
    Timeout.setString( String.valueOf( instance.settings.nDefTimeout));
    GMTTimeDiff.setString( String.valueOf( instance.settings.nGMTTimeDiff));
    
    strUserName = instance.settings.UserName;
    UserName.setString( strUserName);
    
    strPassword = instance.settings.Password;
    Password.setString( strPassword);
    
    boolean flags[] = {false, false};
    // set the state of the ChoiceGroup items
    if (instance.settings.bUseCompressor > 0)
      flags[0] = true;
    else
      flags[0] = false;
    
    if (instance.settings.bUseEncryptor  > 0)
      flags[1] = true;
    else
      flags[1] = false;
    
    // setSelectedFlags sets both check boxes at once from the array.
    securityChoice.setSelectedFlags( flags);
    sealingChoice.setSelectedIndex( instance.settings.nSealing, true);

    deviceChoice.setSelectedIndex( instance.settings.nDeviceType, true);
    
  }
  //************************************************
  private void GetValues()
  {
    // Copies the form back into instance.settings, applying the same trim and '|' replacement as
    // SetValues.
    strConfigName = ConfigName.getString().trim().replace('|','_');
    strServerName = ServerName.getString();
    String   serverport = ServerPort.getString();
    try
    {
      // If parsing fails, for example on an empty field, nServerPort keeps its previous value (0
      // if it was never parsed), and that value is still written to settings below.
      nServerPort = Integer.parseInt( serverport);
    }
    catch( Exception e)
    {
    }
    String   timeout = Timeout.getString();
    try
    {
      nTimeout = Integer.parseInt( timeout);
    }
    catch( Exception e)
    {
    }
    String   gmt = GMTTimeDiff.getString();
    try
    {
      nGMTTimeDiff = Integer.parseInt( gmt);
    }
    catch( Exception e)
    {
    }
    strUserName = UserName.getString();
    strPassword = Password.getString();
    
    boolean flags[] = {false, false};
    // getSelectedFlags fills the array in item order: Compress, then Encrypt.
    securityChoice.getSelectedFlags( flags);
    
    if (flags[0])
      instance.settings.bUseCompressor = 1;
    else
      instance.settings.bUseCompressor = 0;
    
    if (flags[1])
      instance.settings.bUseEncryptor = 1;
    else
      instance.settings.bUseEncryptor = 0;
    
    instance.settings.nSealing = sealingChoice.getSelectedIndex();
    
    instance.settings.nDeviceType = deviceChoice.getSelectedIndex();
    
    // must change instance values
    instance.settings.ConfigName   = strConfigName;
    instance.settings.ServerName   = strServerName;
    instance.settings.nServerPort  = nServerPort;
    // User name and password are read from the fields again here, giving the same values as
    // strUserName and strPassword.
    instance.settings.UserName     = UserName.getString();
    instance.settings.Password     = Password.getString();
    instance.settings.nDefTimeout  = nTimeout;
    instance.settings.nGMTTimeDiff = nGMTTimeDiff;
    
  }
  //************************************************
  public void itemStateChanged( Item item)
  {
    // Only reacts to the configuration popup, and only when at least one named configuration
    // exists besides the default.
    if ((item == choiceConf) && (choiceConf.size() > 1))
    {
      // The active name is kept so it can be reloaded after the chosen configuration has been
      // shown.
      String confName = instance.settings.ConfigName;
      // Choosing entry 0 reloads the active configuration instead of a stored name.
      if (choiceConf.getSelectedIndex() > 0)
        strConfigName = choiceConf.getString( choiceConf.getSelectedIndex());
      else
        strConfigName = instance.settings.ConfigName;
      
      // An empty name skips the load, and SetValues then just shows the current settings.
      if (strConfigName.length() > 0)
        if (!instance.settings.LoadSettings( strConfigName))
        {
          Alert alert = new Alert("Error!", "An error occured loading settings from internal DB !", null, AlertType.ERROR);
          alert.setTimeout(Alert.FOREVER);
          display.setCurrent(alert);
        }
      // Runs even after a failed load, so the form then shows whatever settings currently hold.
      SetValues();
      // If the load changed ConfigName, the previous configuration is restored. The form keeps
      // showing the chosen values, while instance.settings returns to the active one.
      if ((confName.compareTo( instance.settings.ConfigName) != 0) && (confName.length() > 0))
        instance.settings.LoadSettings( confName);
    }
  }
  //************************************************
  public void commandAction(Command c, Displayable d)
  {
    // Any SCREEN-type command takes the same path as Save.
    if ((c == yesCommand) || (c.getCommandType() == Command.SCREEN))
    {
      // GetValues must run first so SaveSettings stores the form's values, not the old ones.
      GetValues();

      // save settings
      if (!instance.settings.SaveSettings())
      {
        Alert alert = new Alert("Error!", "An error occured saving settings to internal DB !", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
      }

      // add to configuration list
      if (choiceConf.size() > 1)
      {
        String confList = new String();
        boolean bFound = false;
        // latest element added is always at the end of the list
        for (int i = 1; i < choiceConf.size(); i++)
        {
          if (confList.length() > 0)
            confList = confList + '|';
          confList = confList + choiceConf.getString(i);
          if (choiceConf.getString( i).compareTo(strConfigName) == 0)
            bFound = true;
        }
        instance.settings.ConfList = confList;
        // add new element to the end of the list, if it does not already exist
        if (!bFound)
        { // not found, add it
          instance.settings.ConfList += '|';
          instance.settings.ConfList += strConfigName;
        }
      }
      else
        instance.settings.ConfList = strConfigName;

      // An empty name is not stored as a named configuration.
      if (strConfigName.length() > 0)
        if (!instance.settings.SaveConfiguration( strConfigName))
        {
          Alert alert = new Alert("Error!", "An error occured saving settings to internal DB !", null, AlertType.ERROR);
          alert.setTimeout(Alert.FOREVER);
          display.setCurrent(alert);
        }
      
      // Reached even when an error alert was set above, so the dialog closes in either case.
      dismiss(YES);
      
    }
    else if (c == removeCommand)
    {
      // Entry 0 stands for the default and is refused.
      if (choiceConf.getSelectedIndex() == 0)
      {
        Alert alert = new Alert("Error!", "The 'Default' configuration cannot be removed !", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent( alert);
      }

      else
      {
        String confName = choiceConf.getString( choiceConf.getSelectedIndex());
        // The entry is deleted before the rebuild, so the removed name is left out of ConfList.
        choiceConf.delete( choiceConf.getSelectedIndex());
        
        String confList = new String();
        for (int i = 1; i < choiceConf.size(); i++)
        {
          if (confList.length() > 0)
            confList = confList + '|';
          confList = confList + choiceConf.getString(i);
        }
        instance.settings.ConfList = confList;
        
        if (confName.length() > 0)
          if (!instance.settings.RemoveConfiguration( confName))
          {
            Alert alert = new Alert("Error!", "An error occured removing settings from internal DB !", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
          }
        
        // always leave the default selected
        choiceConf.setSelectedIndex( 0, true);
        SetValues();
      }
      
    }
    else if (c == addCommand)
    {
      
      // save the selected configuration name
      // The active name is kept so the previous configuration can be reloaded after the new one
      // has been stored.
      String confName = instance.settings.ConfigName;
      
      // GetValues writes the form into settings, including ConfigName, so settings now describe
      // the new configuration.
      GetValues();
      
      // The name is trimmed in GetValues, so a name of only spaces, such as "   ", is rejected
      // here.
      if (strConfigName.length() == 0)
      {
        Alert alert = new Alert("Error!", "Invalid configuration name !", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent( alert);
      }
      else
      {
        
        // add the name to the list
        if (choiceConf.size() > 1)
        {
          String confList = new String();
          boolean bFound = false;
          // latest element added is always at the end of the list
          for (int i = 1; i < choiceConf.size(); i++)
          {
            if (confList.length() > 0)
              confList = confList + '|';
            confList = confList + choiceConf.getString(i);
            if (choiceConf.getString( i).compareTo(strConfigName) == 0)
              bFound = true;
          }
          instance.settings.ConfList = confList;
          // add new element to the end of the list, if it does not already exist
          if (!bFound)
          { // not found, add it
            instance.settings.ConfList += '|';
            instance.settings.ConfList += strConfigName;
            // The new name is also added to the popup and selected, unlike the Save path.
            choiceConf.append( strConfigName, null);
            choiceConf.setSelectedIndex( choiceConf.size()-1, true);
          }
        }
        else
        {
          instance.settings.ConfList = strConfigName;
          choiceConf.append( strConfigName, null);
          choiceConf.setSelectedIndex( choiceConf.size()-1, true);
        }
        
        // Always true on this branch, since the empty case is handled above.
        if (strConfigName.length() > 0)
          if (!instance.settings.SaveConfiguration( strConfigName))
          {
            Alert alert = new Alert("Error!", "An error occured saving settings to internal DB !", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
          }
          
      }

      // load previous settings
      if ((confName.compareTo( instance.settings.ConfigName) != 0) && (confName.length() > 0))
        instance.settings.LoadSettings( confName);
      
    }
    else if (c == noCommand)
    {
      // No field values are copied back, so settings keep whatever the last load or save left.
      dismiss(NO);
    }
  }
  //************************************************
  protected Displayable getDisplayable()
  {
    // Returns the one form built in the constructor as this dialog's screen.
    return form;
  }
  //************************************************
}
