/*
 * List adapter that shows question and answer pairs, one help_list_item row per question. The
 * parent ArrayAdapter holds the questions array, which sets the row count, and getView looks up
 * each answer by the same index.
 */
package com.kwad.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Map;

public class FaqArrayAdapter extends ArrayAdapter<String> {
    private Context context;
    private String[] questions;
    private String[] answers;

    /**
     * Questions come from the map's keys and answers from its values, paired by their position in
     * the two arrays.
     */
    public FaqArrayAdapter(Context context, Map<String, String> questionsAnswers) {
        this(context, questionsAnswers.keySet().toArray(new String[0]),
                questionsAnswers.values().toArray(new String[0]));
    }

    /**
     * The answers array must have at least as many entries as questions, or getView throws at the
     * first missing index.
     */
    public FaqArrayAdapter(Context context, String[] questions, String[] answers) {
        super(context, R.layout.help_list_item, questions);
        this.context = context;
        this.questions = questions;
        this.answers = answers;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.help_list_item, parent, false);
        TextView txtQuestion = contentView.findViewById(R.id.txt_question);
        TextView txtAnswer = contentView.findViewById(R.id.txt_answer);
        txtQuestion.setText(questions[index]);
        txtAnswer.setText(answers[index]);
        return contentView;
    }
}
