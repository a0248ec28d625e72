/*
 * Builds the start screen: a form whose title is cleared, holding one centred ImageItem with the
 * app icon. The icon is loaded only when BelvaRel_2.nNumColors is above 2, from the file chosen by
 * bIsColor; otherwise, or if loading fails, the item has no image.
 */
package BelvaRel;

import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public class Main extends Form {
  
  ImageItem imageItem;

  public Main() {
    super("Main");

    try {
      jbInit();
    }
    catch(Exception e){
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
  	Image image = null;

	if(BelvaRel_2.nNumColors > 2)
	{
		String icon = BelvaRel_2.bIsColor ? "/icons/BelvaRel-8.png" : "/icons/BelvaRel-2.png";

	    try
	    {
		    image = Image.createImage(icon);
	    }catch(IOException x){
	      x.printStackTrace();
	    }
	}
    
    imageItem = new ImageItem("",image,ImageItem.LAYOUT_CENTER,"");

    setTitle("");
    append(imageItem);
  }

}
