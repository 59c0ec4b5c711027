/*
 * A Serializable value object for a question. It links the question by long ids to an event, an
 * agenda and a detail entry, and also holds a style code, the question text and a date.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

import java.io.Serializable;

public class Question implements Serializable {
  private long iid;
  private long event;
  private long agenda;
  private long detail;
  private int style;
  private String question;
  /**
   * Kept as text exactly as it was set; no date format is parsed or checked here.
   */
  private String questionDate;

  public long getIid() {
    return iid;
  }

  public void setIid(long iid) {
    this.iid = iid;
  }

  public long getEvent() {
    return event;
  }

  public void setEvent(long event) {
    this.event = event;
  }

  public long getAgenda() {
    return agenda;
  }

  public void setAgenda(long agenda) {
    this.agenda = agenda;
  }

  public long getDetail() {
    return detail;
  }

  public void setDetail(long detail) {
    this.detail = detail;
  }

  public int getStyle() {
    return style;
  }

  public void setStyle(int style) {
    this.style = style;
  }

  public String getQuestion() {
    return question;
  }

  public void setQuestion(String question) {
    this.question = question;
  }

  public String getQuestionDate() {
    return questionDate;
  }

  public void setQuestionDate(String questionDate) {
    this.questionDate = questionDate;
  }

}
