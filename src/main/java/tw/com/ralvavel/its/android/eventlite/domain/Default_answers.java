/*
 * Gson fills answer. Being Serializable, it can be passed between screens inside an Intent extra.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

import java.io.Serializable;

/**
 * One answer to choose for a signup question.
 */
public class Default_answers implements Serializable {
    private String answer;

    public String getAnswer() {
        return answer;
    }
}
