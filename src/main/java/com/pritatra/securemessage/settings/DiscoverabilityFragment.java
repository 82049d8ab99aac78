/*
 * Shows the linked email addresses and phone numbers from the session's account settings in two
 * lists, each backed by a DiscoverableIdentityAdapter, with buttons that open the add-email and
 * add-phone dialogs. A tap on an unverified entry opens a verification dialog, and a long press
 * opens a delete confirmation. refreshViews sizes both lists to fit their rows, redraws them and
 * chooses the approval warning. The hosting activities and DiscoverabilityHandler call it after
 * identities are added, verified or removed.
 */
package com.pritatra.securemessage.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.dialog.AddLinkedEmailDialog;
import com.pritatra.securemessage.dialog.AddLinkedPhoneDialog;
import com.pritatra.securemessage.dialog.DeleteDiscoverableEmailDialog;
import com.pritatra.securemessage.dialog.DeleteDiscoverablePhoneDialog;
import com.pritatra.securemessage.dialog.VerifyIdentityDialog;
import com.pritatra.securemessage.objects.AccountSettings;
import com.pritatra.securemessage.objects.DiscoverableIdentity;

public class DiscoverabilityFragment extends Fragment {
    public static final String CLASS_NAME = "com.pritatra.securemessage.settings.b";

    /**
     * All view fields are assigned in onCreateView; refreshViews and the adapter getters rely on
     * that having happened.
     */
    private LinearLayout noIdentityWarning;
    private ListView emailList;
    private ListView phoneList;
    private TextView noIdentityWarningText;
    private TextView addEmailButton;
    private TextView addPhoneButton;

    /**
     * Sets the list's height so every row fits: the theme's listPreferredItemHeight times the row
     * count, plus one divider between each pair of rows. A list without an adapter is left
     * untouched.
     */
    private void resizeListToContent(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }

        TypedValue typedValue = new TypedValue();
        // resolveRefs is true so a reference attribute is followed to the concrete dimension
        // value.
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The cast binds to the dimension before the multiply, so the fraction is dropped once.
        // For example, a 64.5 px item height with 3 rows and 2 px dividers gives (int)64.5 = 64,
        // 64 × 3 = 192, plus 2 × 2 = 196.
        int height = (int) typedValue.getDimension(metrics) * adapter.getCount();
        // An empty adapter has no dividers, so its height is 0.
        int totalHeight = height + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        // Setting the params back applies the new height; requestLayout below then re-measures the
        // list.
        listView.setLayoutParams(params);

        // request layout event
        listView.requestLayout();
    }

    /**
     * Returns null until onCreateView has assigned the list; after that, the cast relies on the
     * adapter installed there.
     */
    public final DiscoverableIdentityAdapter getEmailAdapter() {
        if (emailList != null) {
            return (DiscoverableIdentityAdapter) emailList.getAdapter();
        }
        return null;
    }

    public final DiscoverableIdentityAdapter getPhoneAdapter() {
        if (phoneList != null) {
            return (DiscoverableIdentityAdapter) phoneList.getAdapter();
        }
        return null;
    }

    /**
     * Needs onCreateView to have run, since the warning views and the email adapter are used
     * without checks. The warning depends on the session's approved flag and the email count only.
     * Unapproved with 0 emails shows the no-identities text; unapproved with 2 emails shows the
     * plain unapproved text; approved hides the warning and clears its text.
     */
    public final void refreshViews() {
        // Resizing comes before notifyDataSetChanged, so a list that gained or lost rows gets its
        // new height along with the redraw.
        resizeListToContent(emailList);
        resizeListToContent(phoneList);

        DiscoverableIdentityAdapter emailAdapter = getEmailAdapter();
        if (emailAdapter != null)
            emailAdapter.notifyDataSetChanged();

        DiscoverableIdentityAdapter phoneAdapter = getPhoneAdapter();
        if (phoneAdapter != null)
            phoneAdapter.notifyDataSetChanged();

        // Warn the user as necessary
        boolean approved = MyApp.getSession().approved;
        int numberOfIdentities = getEmailAdapter().getCount();

        // Display warning that there are no emails and they are not approved
        if (!approved && numberOfIdentities == 0) {
            noIdentityWarning.setVisibility(View.VISIBLE);
            noIdentityWarningText.setText(R.string.warning_unapproved_no_identities);

        // Display warning that they are not approved
        } else if (!approved) {
            noIdentityWarning.setVisibility(View.VISIBLE);
            noIdentityWarningText.setText(R.string.warning_unapproved);

        // No warnings
        } else {
            noIdentityWarning.setVisibility(View.GONE);
            noIdentityWarningText.setText(null);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discoverability, parent, false);

        emailList = (ListView) view.findViewById(R.id.linked_emails);
        phoneList = (ListView) view.findViewById(R.id.linked_phone_numbers);
        addEmailButton = (TextView) view.findViewById(R.id.add_linked_email);
        addPhoneButton = (TextView) view.findViewById(R.id.add_linked_phone);
        noIdentityWarning = (LinearLayout) view.findViewById(R.id.no_identity_warning);
        noIdentityWarningText = (TextView) view.findViewById(R.id.no_identity_warning_text);

        // Linked identities from the account settings
        AccountSettings settings = MyApp.getSession().settings;

        // Setup discoverability lists
        emailList.setAdapter(new DiscoverableIdentityAdapter(getActivity(), settings.linkedEmails));
        // Each list gets its own adapter over the matching settings collection; getEmailAdapter
        // and getPhoneAdapter read them back by casting.
        phoneList.setAdapter(new DiscoverableIdentityAdapter(getActivity(), settings.linkedPhoneNumbers));

        // Set listeners
        emailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped identity comes from the adapter by position; onIdentitySelected
                // decides whether a verification dialog is needed.
                DiscoverableIdentity identity = getEmailAdapter().getItem(position);
                onIdentitySelected(identity);
            }
        });

        emailList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Show a confirmation dialog
                DeleteDiscoverableEmailDialog.newInstance(getEmailAdapter().getItem(position))
                        .show(getFragmentManager(), DeleteDiscoverableEmailDialog.PREFIX);
                // Returning true consumes the long press, so the regular item click does not also
                // fire.
                return true;
            }
        });

        phoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DiscoverableIdentity identity = getPhoneAdapter().getItem(position);
                onIdentitySelected(identity);
            }
        });

        phoneList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Show a confirmation dialog
                DeleteDiscoverablePhoneDialog.newInstance(getPhoneAdapter().getItem(position))
                        .show(getFragmentManager(), DeleteDiscoverablePhoneDialog.PREFIX);
                return true;
            }
        });

        // Called after both adapters are set, so the initial heights and warning reflect the
        // current identities.
        refreshViews();

        // New email button
        addEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown under AddLinkedEmailDialog.TAG, the tag DiscoverabilityHandler uses to
                // find this dialog when the add result arrives.
                new AddLinkedEmailDialog().show(getFragmentManager(), AddLinkedEmailDialog.TAG);
            }
        });

        // New phone button
        addPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown under AddLinkedPhoneDialog.TAG, which the handler looks up for the
                // phone-add result.
                new AddLinkedPhoneDialog().show(getFragmentManager(), AddLinkedPhoneDialog.TAG);
            }
        });

        return view;
    }

    /**
     * Already verified identities are ignored. Otherwise a VerifyIdentityDialog is shown under
     * VerifyIdentityDialog.TAG, the tag the handler looks up when the verification result comes
     * back. DiscoverabilityHandler also calls this right after a successful add, so a new
     * unverified identity goes straight to verification.
     */
    public final void onIdentitySelected(DiscoverableIdentity identity) {
        if (identity.verified) {
            return;
        }

        VerifyIdentityDialog.newInstance(identity).show(getFragmentManager(), VerifyIdentityDialog.TAG);
    }

}
