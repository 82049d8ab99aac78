/*
 * Common view of a contact's phone or email entry: a parcelable value with a type label.
 */
package com.pritatra.securemessage.objects;

import android.os.Parcelable;

public interface ContactItem extends Parcelable {
    String getValue();
    String getType();
}
