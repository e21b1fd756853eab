/*
 * Lets the user pick one of the active repository's order items and a direction, then stores that
 * choice in the app preferences. onCreateDialogView adds one radio button per order item, checks
 * the stored item (or the first item when none is stored) and sets the direction buttons to match.
 * onCheckedChanged keeps the direction group in step as another item is picked. onDialogClosed
 * saves the picked item, reversed when the picked direction disagrees with it. onDismiss then
 * posts message 2005 to the current MainFragment. The group and button fields stay null unless the
 * view was built with order items present, so later callbacks test them first.
 */
package com.evnetia.android.cmis.client.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.faba5.android.utils.views.RadioGroupUtils;
import com.faba5.android.utils.config.mobile.model.OrderSettings;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.ClientResources;
import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.config.ClientConfig;
import com.evnetia.android.cmis.client.auth.MainFragment;

import java.util.List;

public class OrderByDialogPreference extends DialogPreference implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Set only when the preference is built with a MainActivity context. When null, the
	 * application context inflates the buttons and onDismiss posts nothing.
	 */
	private transient MainActivity activity = null;
	private RadioGroup orderByGroup = null;
	private RadioGroup orderingGroup = null;
	private RadioButton ascendingButton = null;
	private RadioButton descendingButton = null;

	public OrderByDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (context instanceof MainActivity) {
			activity = (MainActivity) context;
		}

		// Not persisted under its own key, because the value is read and written through
		// getOrderByDefinition and saveOrderByDefinition instead.
		setPersistent(false);
		setDialogLayoutResource(ClientResources.layout.dialog_preference_orderby);
	}

	protected CmisApplication getApp() {
		return CmisApplication.getInstance();
	}

	protected ClientConfig getSession() {
		return getApp() != null ? getApp().getClientConfig() : null;
	}

	@Override
	protected View onCreateDialogView() {
		View result = super.onCreateDialogView();

		// Each early return leaves the dialog without generated buttons and may leave orderByGroup
		// null, which makes onDialogClosed a no-op.
		ClientConfig session = getSession();
		if (session == null) {
			return result;
		}

		OrderSettings orderSettings = session.getRepository() != null ? session.getRepository().getOrderSettings() : null;
		if (orderSettings == null) {
			return result;
		}

		List<OrderSettings.OrderItem> orderItems = orderSettings.getOrderItems();
		if ((orderItems == null) || (orderItems.size() <= 0)) {
			return result;
		}

		orderByGroup = result.findViewById(ClientResources.id.rg_orderby);
		orderingGroup = result.findViewById(ClientResources.id.rg_ordering);
		ascendingButton = result.findViewById(ClientResources.id.rb_ascending);
		descendingButton = result.findViewById(ClientResources.id.rb_descending);

		if (orderByGroup == null) {
			return result;
		}

		// The listener is attached before buttons are added, so each later check() also runs
		// onCheckedChanged and sets the direction group's enabled state.
		orderByGroup.setOnCheckedChangeListener(this);

		LayoutInflater layoutInflater = (activity != null) ? LayoutInflater.from(activity) : LayoutInflater.from(getApp());

		// With no stored definition the first item becomes the selection. Example: items A and B
		// with nothing stored gives A id 1000 and checked, and B id 1001.
		OrderSettings.OrderItem selected = getApp().getPreferences().getOrderByDefinition();
		int index = 0;
		for (OrderSettings.OrderItem item : orderItems) {
			if (selected == null) {
				selected = item;
			}
			boolean isChecked = selected.matches(item);
			// generated radio buttons get ids starting at 1000
			int id = 1000 + index;
			++index;

			RadioButton radioButton = (RadioButton) layoutInflater.inflate(ClientResources.layout.item_dialog_radio_button, orderByGroup, false);
			radioButton.setText(item.getLabel());
			// The checked button carries the stored item rather than the list entry, so the stored
			// direction is what later callbacks read back.
			radioButton.setTag(isChecked ? selected : item);
			radioButton.setId(id);
			orderByGroup.addView(radioButton);
			if (isChecked) {
				orderByGroup.check(id);
				checkOrdering(selected);
			}
		}

		return result;
	}

	private void checkOrdering(OrderSettings.OrderItem orderItem) {
		if ((orderItem == null) || (orderingGroup == null)) {
			return;
		}

		// -1 is used when neither direction applies or its button is missing. check(-1) clears the
		// group, and onDialogClosed then saves the item unchanged.
		int id = -1;
		if (orderItem.isAscending() && (ascendingButton != null)) {
			id = ascendingButton.getId();
		} else if (orderItem.isDescending() && (descendingButton != null)) {
			id = descendingButton.getId();
		}

		orderingGroup.check(id);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel, a missing group or no checked item leaves the stored definition untouched.
		if (!positiveResult || (orderByGroup == null) || (orderingGroup == null) || (orderByGroup.getCheckedRadioButtonId() < 0)) {
			return;
		}

		final int idOrderBy = orderByGroup.getCheckedRadioButtonId();
		final OrderSettings.OrderItem orderItem = (OrderSettings.OrderItem) orderByGroup.findViewById(idOrderBy).getTag();

		final int idOrdering = orderingGroup.getCheckedRadioButtonId();
		OrderSettings.OrderItem selectedOrderItem = orderItem;
		// Example: the item is ascending and the user checked rb_descending, so isDescending is
		// false and the reversed item is saved.
		if (idOrdering >= 0) {
			if (idOrdering == ClientResources.id.rb_ascending) {
				if (!orderItem.isAscending()) {
					selectedOrderItem = OrderSettings.OrderItem.reverse(orderItem);
				}
			} else if (idOrdering == ClientResources.id.rb_descending) {
				if (!orderItem.isDescending()) {
					selectedOrderItem = OrderSettings.OrderItem.reverse(orderItem);
				}
			}
		}

		getApp().getPreferences().saveOrderByDefinition(selectedOrderItem);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The message is sent only while the current fragment is a MainFragment, and always before
		// the base dismiss handling.
		if ((activity != null) && (activity.getCurrentFragment() instanceof MainFragment)) {
			Handler handler = ((MainFragment) activity.getCurrentFragment()).getHandler();
			handler.sendEmptyMessage(2005);
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton button = group.findViewById(checkedId);
		if (button == null) {
			return;
		}

		OrderSettings.OrderItem tag = (OrderSettings.OrderItem) button.getTag();
		if (tag == null) {
			return;
		}

		checkOrdering(tag);
		// A fixed-order item disables both the direction group and its buttons. Any other item
		// re-enables them.
		RadioGroupUtils.setEnabled(orderingGroup, !tag.isOrderFixed());
		RadioGroupUtils.setChildrenEnabled(orderingGroup, !tag.isOrderFixed());
	}
}
