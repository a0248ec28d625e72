/*
 * Receives each dismissed Dialog and its answer code, after the screen switch.
 */
package BelvaRel;

public interface DialogListener {

	   public void dialogDismissed(Dialog dialog, int answer);

}
