/*
 * Renders each DiscoverableIdentity as one list row and reuses inflated rows through a ViewHolder
 * kept in the row's tag. Verified entries show the identity vertically centred with a checkmark
 * icon. Unverified entries pin the text to the top, show the alert text and use the alert icon.
 * Phone-type identities are formatted with PhoneNumberUtils before they are shown; other types are
 * shown as stored.
 */
package com.pritatra.securemessage.settings;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.ContactType;
import com.pritatra.securemessage.objects.DiscoverableIdentity;

import java.util.List;

// ArrayAdapter class extended to display discoverable identities a user has
public final class DiscoverableIdentityAdapter extends ArrayAdapter<DiscoverableIdentity>
{
	/**
	 * Kept only to get the layout inflater service when a new row has to be inflated.
	 */
	private final Context context;

	public DiscoverableIdentityAdapter(Context context, List<DiscoverableIdentity> items)
	{
		super(context, R.layout.list_discoverable_identity, 
				items);
		this.context = context;
	}

	@Override
	public final View getView(int position, 
			View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;

		// A recycled view is reused only if its tag holds a ViewHolder; a null view, or a view
		// tagged with anything else, leads to a fresh inflate.
		if (convertView != null
				&&
				convertView.getTag() instanceof ViewHolder)
			// reuse prior ViewHolder
			holder = (ViewHolder)convertView.getTag();
		else
		{
			// reusable ViewHolder not passed in; create and
			// save a new one
			LayoutInflater inflater = 
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The parent is passed so the row gets layout params from it, but attachToRoot is
			// false because the list attaches the returned view itself.
			convertView = inflater.inflate(
					R.layout.list_discoverable_identity, 
					parent,
					false);
			holder = new ViewHolder();
			holder.identityText = (TextView)convertView.findViewById(R.id.discoverable_identity);
			holder.identityIcon = (ImageView)convertView.findViewById(R.id.identity_icon);
			holder.alertText = (TextView)convertView.findViewById(R.id.verify_alert_text);
			convertView.setTag(holder);
		}

		DiscoverableIdentity di = getItem(position);

		// Both branches set both RelativeLayout rules, because a recycled row may still carry the
		// rules of the other state. A rule value of 0 removes that rule, so a row that was
		// unverified and is now verified drops ALIGN_PARENT_TOP and gains CENTER_VERTICAL.
		if (di.verified)
		{
			holder.identityText.setText(di.type == ContactType.PHONE ? 
					PhoneNumberUtils.formatNumber(di.identity) : di.identity);
			((RelativeLayout.LayoutParams)holder.identityText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			((RelativeLayout.LayoutParams)holder.identityText.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			holder.alertText.setVisibility(View.GONE);
			holder.identityIcon.setImageResource(R.drawable.checkmark);
		}
		else
		{
			holder.identityText.setText(di.type == ContactType.PHONE ? 
					PhoneNumberUtils.formatNumber(di.identity) : di.identity);
			((RelativeLayout.LayoutParams)holder.identityText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 0);
			((RelativeLayout.LayoutParams)holder.identityText.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			holder.alertText.setVisibility(View.VISIBLE);
			holder.identityIcon.setImageResource(R.drawable.alert_srdarkblue);
		}
		return convertView;
	}

	/**
	 * Caches the three child views so that findViewById runs only once per inflated row, not on
	 * every getView call.
	 */
	final static class ViewHolder
	{
		public TextView identityText;
		public ImageView identityIcon;
		public TextView alertText;
	}
}
