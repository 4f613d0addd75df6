/*
 * Full-screen form for one HerrcoItem that edits its bin type, fill level, quality, cleanliness
 * and six damage flags through StateButtons. onCreate wires each button to a setter that writes
 * the value into the item at once and updates the checked states. It then calls every setter with
 * the item's current values, so the form opens showing them. Because the item is changed in place,
 * the caller's object already holds the edits when OK reports onSave. Cancel only reports
 * onCancel. Delete, shown only when showDelete is true, asks for confirmation and then reports
 * onDelete.
 */
package sollerix.toponavigator.maps.herrco;

import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.views.StateButton;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class PointDetailsDialog extends Dialog {

	/**
	 * The six type buttons, the four fill buttons, the three quality buttons and the two
	 * cleanliness buttons each act as one-of-a-group choices. The six damage buttons toggle on
	 * their own.
	 */
	private StateButton paperButton;
	private StateButton glassButton;
	private StateButton plasticButton;
	private StateButton metalButton;
	private StateButton otherButton;
	private StateButton allButton;
	private StateButton completeOneThirdButton;
	private StateButton completeTwoThirdsButton;
	private StateButton completeThreeThirdsButton;
	private StateButton completeFullButton;
	private StateButton qualityPlusButton;
	private StateButton qualityMinusButton;
	private StateButton qualityMediumButton;
	private StateButton cleanButton;
	private StateButton dirtyButton;
	private StateButton damageCapButton;
	private StateButton damageBodyButton;
	private StateButton damageHingeButton;
	private StateButton damageLeverButton;
	private StateButton damageWheelButton;
	private StateButton damageStickButton;

	private Context context;
	private PointDetailsListener listener;
	/**
	 * Also serves as the edited flag passed to onSave.
	 */
	private boolean showDelete;
	/**
	 * The same object the caller holds; BinListDialog.editBin passes an item from the adapter's
	 * list, so every setter below changes that list entry directly.
	 */
	private HerrcoItem item;
	
	protected PointDetailsDialog(Context context, PointDetailsListener listener, HerrcoItem item, boolean showDelete) {
		super(context, android.R.style.Theme_Black);
		this.context = context;
		this.listener = listener;
		this.item = item;
		this.showDelete = showDelete;
	}
	
	private void delete() {
		if(listener != null) {
			listener.onDelete(item);
		}
		super.dismiss();	
	}
	
	private void save() {
		if(listener != null) {
			// showDelete is true for an existing item from BinListDialog.editBin and false for a
			// new one from addBin, which tells the receiver whether to refresh or append.
			listener.onSave(item, showDelete);
		}
		super.dismiss();
	}
	
	private void discard() {
		if(listener != null) {
			listener.onCancel();
		}
		super.dismiss();
	}
	
	/**
	 * Choosing No only closes the alert, and the form stays open.
	 */
	private void confirmDelete() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getString(R.string.app_name));
		dialog.setMessage(context.getString(R.string.herrco_delete_bin));
		dialog.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				delete();
			}
		});
		dialog.setNegativeButton(R.string.label_no, null);
		
		dialog.create().show();
	}
	
	/**
	 * Checks the one button that matches. A type outside these six, such as Organic, is still
	 * stored but leaves every button unchecked.
	 */
	private void setBinType(HerrcoItem.BinTypeEnum binType) {
		item.setBinType(binType);
		paperButton.setChecked(binType == HerrcoItem.BinTypeEnum.Paper);
		glassButton.setChecked(binType == HerrcoItem.BinTypeEnum.Glass);
		plasticButton.setChecked(binType == HerrcoItem.BinTypeEnum.Plastic);
		metalButton.setChecked(binType == HerrcoItem.BinTypeEnum.Metal);
		otherButton.setChecked(binType == HerrcoItem.BinTypeEnum.Other);
		allButton.setChecked(binType == HerrcoItem.BinTypeEnum.All);
	}
	
	/**
	 * Values 0 to 3 select the four fill buttons, using the same numbering as the row icons in
	 * BinListAdapter. For example, 2 checks the three-thirds button here and shows
	 * ic_bin_complete_3_3 in the list.
	 */
	private void setComplete(int complete) {
		item.setQuantity(complete);
		completeOneThirdButton.setChecked(complete == 0);
		completeTwoThirdsButton.setChecked(complete == 1);
		completeThreeThirdsButton.setChecked(complete == 2);
		completeFullButton.setChecked(complete == 3);
	}
	
	private void setQuality(int quality) {
		// 0 means not set yet; fall back to 1
		if(quality == 0) {
			quality = 1;
		}
		
		// The fallback value is written back to the item, so a new item saved without touching
		// quality is stored with 1.
		item.setBins(quality);
		qualityPlusButton.setChecked(quality == 1);
		qualityMediumButton.setChecked(quality == 2);
		qualityMinusButton.setChecked(quality == 3);
	}
	
	/**
	 * 0 checks clean and 1 checks dirty; any other value is stored but checks neither button.
	 */
	private void setClean(int clean) {
		item.setCleanliness(clean);
		cleanButton.setChecked(clean == 0);
		dirtyButton.setChecked(clean == 1);
	}
	
	/**
	 * Each damage setter stores the flag and mirrors it on its button; the click handlers pass the
	 * opposite of the button's current state, so every tap toggles the flag.
	 */
	private void setCap(boolean damaged) {
		item.setDamageCap(damaged);
		damageCapButton.setChecked(damaged);		
	}
	
	private void setBody(boolean damaged) {
		item.setDamageBody(damaged);
		damageBodyButton.setChecked(damaged);
	}
	
	private void setHinge(boolean damaged) {
		item.setDamageHinge(damaged);
		damageHingeButton.setChecked(damaged);
	}
	
	private void setLever(boolean damaged) {
		item.setDamageLever(damaged);
		damageLeverButton.setChecked(damaged);		
	}
	
	private void setWheel(boolean damaged) {
		item.setDamageWheel(damaged);
		damageWheelButton.setChecked(damaged);
	}
	
	private void setStick(boolean damaged) {
		item.setDamageStick(damaged);
		damageStickButton.setChecked(damaged);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.herrco_point_details);
		super.setTitle(R.string.herrco_bin_add);
				
		// The layout must supply StateButton views for these ids, or these casts fail.
		paperButton = (StateButton)super.findViewById(R.id.imgBinTypePaper);
		paperButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setBinType(HerrcoItem.BinTypeEnum.Paper);
			}
		});
		
		glassButton = (StateButton)super.findViewById(R.id.imgBinTypeGlass);
		glassButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setBinType(HerrcoItem.BinTypeEnum.Glass);
			}
		});
		
		plasticButton = (StateButton)super.findViewById(R.id.imgBinTypePlastic);
		plasticButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setBinType(HerrcoItem.BinTypeEnum.Plastic);
			}
		});
		
		metalButton = (StateButton)super.findViewById(R.id.imgBinTypeMetal);
		metalButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setBinType(HerrcoItem.BinTypeEnum.Metal);
			}
		});
		
		otherButton = (StateButton)super.findViewById(R.id.imgBinTypeOther);
		otherButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setBinType(HerrcoItem.BinTypeEnum.Other);
			}
		});
		
		allButton = (StateButton)super.findViewById(R.id.imgBinTypeAll);
		allButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setBinType(HerrcoItem.BinTypeEnum.All);
			}
		});
		
		completeOneThirdButton = (StateButton)super.findViewById(R.id.imgBinComplete_1_3);
		completeOneThirdButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setComplete(0);
			}
		});
		
		completeTwoThirdsButton = (StateButton)super.findViewById(R.id.imgBinComplete_2_3);
		completeTwoThirdsButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setComplete(1);
			}
		});
		
		completeThreeThirdsButton = (StateButton)super.findViewById(R.id.imgBinComplete_3_3);
		completeThreeThirdsButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setComplete(2);
			}
		});
		
		completeFullButton = (StateButton)super.findViewById(R.id.imgBinComplete_4_3);
		completeFullButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setComplete(3);
			}
		});
		
		qualityPlusButton = (StateButton)super.findViewById(R.id.imgBinQualityPlus);
		qualityPlusButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setQuality(1);
			}
		});
		
		qualityMediumButton = (StateButton)super.findViewById(R.id.imgBinQualityMedium);
		qualityMediumButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setQuality(2);
			}
		});
		
		qualityMinusButton = (StateButton)super.findViewById(R.id.imgBinQualityMinus);
		qualityMinusButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setQuality(3);
			}
		});
		
		cleanButton = (StateButton)super.findViewById(R.id.imgBinClean);
		cleanButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setClean(0);
			}
		});
		
		dirtyButton = (StateButton)super.findViewById(R.id.imgBinDirty);
		dirtyButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setClean(1);
			}
		});
		
		damageCapButton = (StateButton)super.findViewById(R.id.imgDamageCap);
		damageCapButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// For example, a checked cap button gives setCap(false), which clears both the
				// flag and the check.
				setCap(!((StateButton)v).getChecked());
			}
		});
		
		damageBodyButton = (StateButton)super.findViewById(R.id.imgDamageBody);
		damageBodyButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setBody(!((StateButton)v).getChecked());
			}
		});
		
		damageHingeButton = (StateButton)super.findViewById(R.id.imgDamageHidge);
		damageHingeButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setHinge(!((StateButton)v).getChecked());
			}
		});
		
		damageLeverButton = (StateButton)super.findViewById(R.id.imgDamageLever);
		damageLeverButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setLever(!((StateButton)v).getChecked());
			}
		});
		
		damageWheelButton = (StateButton)super.findViewById(R.id.imgDamageWheel);
		damageWheelButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setWheel(!((StateButton)v).getChecked());
			}
		});
		
		damageStickButton = (StateButton)super.findViewById(R.id.imgDamageStick);
		damageStickButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setStick(!((StateButton)v).getChecked());
			}
		});
		
		super.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		super.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				discard();		
			}
		});
		
		// Hidden for a new item, since there is nothing in the list to delete yet.
		Button button = (Button)super.findViewById(R.id.btnDelete);
		if(showDelete) {
			button.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					confirmDelete();		
				}
			});
		}
		else {
			button.setVisibility(View.GONE);
		}
		// The back key cannot close the form, so it closes only through OK, Cancel or a confirmed
		// Delete.
		super.setCancelable(false);
		
		// These calls must come after every button field is assigned above, because each setter
		// updates those buttons. They also write the current values back into the item, so quality
		// may change from 0 to 1 here.
		setBinType(item.getBinType());
		setComplete(item.getQuantity());
		setQuality(item.getBins());
		setClean(item.getCleanliness());
		
		setCap(item.getDamageCap());
		setBody(item.getDamageBody());
		setHinge(item.getDamageHinge());
		setLever(item.getDamageLever());
		setWheel(item.getDamageWheel());
		setStick(item.getDamageStick());
	}
	
	public interface PointDetailsListener {
		public void onSave(HerrcoItem item, boolean edited);		
		public void onDelete(HerrcoItem item);
		public void onCancel();
	}
}
