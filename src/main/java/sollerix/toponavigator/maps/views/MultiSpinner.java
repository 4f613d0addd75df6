/*
 * Spinner that lets the user pick several of the given items in a multi-choice dialog and shows a
 * summary as its single entry. Every path that closes the dialog, and setItems itself, goes
 * through onCancel. onCancel rebuilds the summary from checkedState and reports that array to the
 * listener. setItems must run before the first click.
 */
package sollerix.toponavigator.maps.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

public class MultiSpinner extends Spinner implements DialogInterface.OnCancelListener, DialogInterface.OnMultiChoiceClickListener
{
    private List<String> items;
	private boolean[] checkedState;
	private OnSelectionChangedListener listener;
	private String emptyText;
	private int positiveTextId;
	private int neutralTextId;
	
	
	public MultiSpinner(Context context) 
   {
      super(context);
   }

   public MultiSpinner(Context context, AttributeSet attrs) 
   {
      super(context, attrs);
   }

   public MultiSpinner(Context context, AttributeSet attrs, int defStyle) 
   {
      super(context, attrs, defStyle);
   }

   /**
    * All items start checked, then checked overwrites as many leading entries as both arrays
    * share. A shorter array leaves the rest checked; extra entries in a longer one are ignored.
    */
   public void setItems(List<String> items, String emptyText, 
		   int positiveTextId, int neutralTextId, 
		   OnSelectionChangedListener listener, boolean[] checked) 
   {
      this.items = items;
      this.emptyText = emptyText;
      this.listener = listener;
      this.positiveTextId = positiveTextId;
      this.neutralTextId = neutralTextId;
      
      checkedState = new boolean[items.size()];
      for(int i = 0; i < checkedState.length; ++i)
    	  checkedState[i] = true;
      
      setChecked(checked);
      
      // Called directly with no dialog to show the first summary and notify the listener. The
      // listener must not be null.
      onCancel(null);
   }
   
   /**
    * Returns the live state array, not a copy, so changes made through it affect the spinner.
    */
   public boolean[] getChecked()
   {
	   return checkedState;
   }

   /**
    * Checked items are joined with ", " and the trailing separator is cut: items A, B and C with B
    * unchecked show "A, C". When every item is checked, emptyText is shown instead. When none is
    * checked, the summary is empty.
    */
   @Override
   public void onCancel(DialogInterface dialog) 
   {
      StringBuffer stringBuffer = new StringBuffer();

      boolean isUnchecked = false;
      for(int i = 0; i < items.size(); ++i) 
      {
         if (checkedState[i]) 
         {
            stringBuffer.append(items.get(i));
            stringBuffer.append(", ");
         }
         else
        	 isUnchecked = true;
      }

      String spinnerText = "";
      if(isUnchecked)
      {
		  spinnerText = stringBuffer.toString();
		  if (spinnerText.length() > 2)
			 spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
	  }
      else
      {
    	  spinnerText = emptyText;
      }
      
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
            android.R.layout.simple_spinner_item, new String[] { spinnerText });
      setAdapter(adapter);
      listener.onSelectionChanged(checkedState);
   }

   @Override
   public void onClick(DialogInterface dialog, int which, boolean isChecked) 
   {
      if (isChecked)
         checkedState[which] = true;
      else
         checkedState[which] = false;
   }

   @Override
   public boolean performClick() 
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      // The dialog starts from the current checkedState, and onClick writes each toggle into that
      // same array at once.
      builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), checkedState, this);
      // The OK button only cancels, so the choice is applied through onCancel like any other
      // dismissal.
      builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() 
      {
         public void onClick(DialogInterface dialog, int which) 
         {
            dialog.cancel();
         }
      });
      
      // Clears every item, closes the dialog so onCancel reports the change, and then opens a
      // fresh dialog showing the new state. The positive button below does the same but checks
      // every item.
      builder.setNeutralButton(neutralTextId, new DialogInterface.OnClickListener() 
      {
          public void onClick(DialogInterface dialog, int which) 
          {
             for(int i = 0; i < checkedState.length; ++i)
            	 checkedState[i] = false;
             
             dialog.cancel();
             
             performClick();
          }
       });

      builder.setPositiveButton(positiveTextId, new DialogInterface.OnClickListener() 
      {
          public void onClick(DialogInterface dialog, int which) 
          {
             for(int i = 0; i < checkedState.length; ++i)
            	 checkedState[i] = true;
             
             dialog.cancel();
             
             performClick();
          }
       });

      
      builder.setOnCancelListener(this);
      builder.show();
      return true;
   }
   
   public void setChecked(boolean[] newState)
   {
	   int min = Math.min(newState.length, checkedState.length);
	   for(int i = 0; i < min; ++i)
		   checkedState[i] = newState[i];
   }

   public interface OnSelectionChangedListener
   {
      void onSelectionChanged(boolean[] checked);
   }

}
