/*
 * Backs the answer pick list: one row per default answer, with a check mark on any row whose text
 * equals keepOption. getView inflates item_answer only when the ListView gives no recycled row. On
 * every call it sets both the text and the check visibility, so a reused row never keeps the
 * previous row's mark. ParticipateActivity creates it inside the pick dialog and passes an empty
 * keepOption.
 */
package tw.com.ralvavel.its.android.eventlite.view.participate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.Default_answers;

public class AnswerAdapter extends BaseAdapter {
    Default_answers arrayParticipate[];
    Context context;
    private String keepOption;

    public AnswerAdapter(Context context) {
        this.context = context;
    }

    public AnswerAdapter(Context context, Default_answers arrayParticipate[], String keepOption) {
        this.context = context;
        this.arrayParticipate = arrayParticipate;
        this.keepOption = keepOption;
    }

    public void setText(Default_answers arrayParticipate[],String keepOption){

    }


    @Override
    public int getCount() {

        return arrayParticipate.length;
    }

    @Override
    public Object getItem(int position) {
        return arrayParticipate[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids match array indexes.
        return position;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.item_answer, null);

        Default_answers participate = arrayParticipate[position];
        TextView tvText = view.findViewById(R.id.item_tv);
        tvText.setText(participate.getAnswer());

        ImageView img_check = view.findViewById(R.id.img_check);

        // Matching is an exact, case-sensitive equals on the answer text. Both branches set
        // visibility because a recycled row may still carry the last state.
        if (keepOption.equals(participate.getAnswer()))
            img_check.setVisibility(View.VISIBLE);
        else
            img_check.setVisibility(View.INVISIBLE);
        return view;
    }

}
