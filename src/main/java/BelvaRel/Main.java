package BelvaRel;

import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public class Main extends Form {
  
  ImageItem imageItem1;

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
  	Image image1 = null;

	// With two colours or fewer no image is loaded, and the item stays empty.
	if(BelvaRel_2.nNumColors > 2)
	{
		String icon = BelvaRel_2.bIsColor ? "/icons/BelvaRel-8.png" : "/icons/BelvaRel-2.png";

	    try
	    {
		    // A failed load leaves the image null, so an empty item is shown.
		    image1 = Image.createImage(icon);
	    }catch(IOException x){
	      x.printStackTrace();
	    }
	}
    
    imageItem1 = new ImageItem("",image1,ImageItem.LAYOUT_CENTER,"");

    setTitle("");
    append(imageItem1);
  }

}
