package com.pritatra.securemessage.objects;

import java.util.Comparator;

final class FriendList$1 implements Comparator {
    final FriendList friendList;

    FriendList$1(FriendList friendList) {
        this.friendList = friendList;
    }

    @Override
    public final int compare(Object first, Object second) {
        Friend friend1 = (Friend) first;
        Friend friend2 = (Friend) second;
        return friend1.getDisplayName().compareTo(friend2.getDisplayName());
    }
}
