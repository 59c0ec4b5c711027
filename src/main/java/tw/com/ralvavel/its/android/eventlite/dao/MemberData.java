/*
 * Gson fills header and info from the reply. info starts as an empty array, so a reply without it
 * gives getInfo no fields rather than null.
 */
package tw.com.ralvavel.its.android.eventlite.dao;

import tw.com.ralvavel.its.android.eventlite.domain.Header;
import tw.com.ralvavel.its.android.eventlite.domain.Member;

/**
 * The member/search reply, read with Gson: the header and the member's profile fields.
 */
public class MemberData {
    private Header header;
    private Member[] info = new Member[0];

    public Member[] getInfo() {
        return info;
    }
}
