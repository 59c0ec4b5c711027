/*
 * Gson writes both fields into the signup body; question is sent as a number and answer as text.
 */
package tw.com.ralvavel.its.android.eventlite.http.request;

/**
 * One answer: the question id and its text.
 */
public class Answer {
    private int question;
    private String answer;

    public void setQuestion(int question) {
        this.question = question;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
