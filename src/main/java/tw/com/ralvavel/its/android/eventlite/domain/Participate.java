/*
 * A Serializable bean for one question: its style code, order, id, name, a previous answer string
 * and an array of Default_answers. It has plain getters and setters with no checks.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

import java.io.Serializable;

public class Participate implements Serializable {

	private int question_style;
	private int quesstion_order;
	private int question_id;
	private String question_name;
	private String pre_ans;
	/**
	 * The array is stored and returned by reference, so changing elements through
	 * getDefault_answers() changes this object. Serializing a Participate needs every non-null
	 * element to be Serializable as well.
	 */
	private Default_answers[] default_answers;

	public int getQuestion_style() {
		return question_style;
	}

	public void setQuestion_style(int question_style) {
		this.question_style = question_style;
	}

	public int getQuesstion_order() {
		return quesstion_order;
	}

	public void setQuesstion_order(int quesstion_order) {
		this.quesstion_order = quesstion_order;
	}

	public int getQuestion_id() {
		return question_id;
	}

	public void setQuestion_id(int question_id) {
		this.question_id = question_id;
	}

	public String getQuestion_name() {
		return question_name;
	}

	public void setQuestion_name(String question_name) {
		this.question_name = question_name;
	}

	public String getPre_ans() {
		return pre_ans;
	}

	public void setPre_ans(String pre_ans) {
		this.pre_ans = pre_ans;
	}

	public Default_answers[] getDefault_answers() {
		return default_answers;
	}

	public void setDefault_answers(Default_answers[] default_answers) {
		this.default_answers = default_answers;
	}
}
