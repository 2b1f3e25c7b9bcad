/*
 * Builds a full-size overlay from the view_loading_indicator layout and attaches it to a caller's
 * RelativeLayout or LinearLayout. It keeps references to the overlay's progress bar and title, so
 * the show methods can switch between a spinner with text and a text-only message. Each show
 * method sets the title before making the overlay visible. Hiding only changes the overlay's
 * visibility, so the view stays attached and can be shown again.
 */
package com.taltevik.stockmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoadingIndicatorHelper {

    private View indicatorView;
    private ProgressBar progressBar;
    private TextView titleText;
    private Context context;


    /**
     * Inflating with a null root leaves the view without layout params, so MATCH_PARENT params of
     * the parent's own type are set before the view is appended as the root's last child.
     */
    public LoadingIndicatorHelper(RelativeLayout rootLayout, LayoutInflater inflater) {
        context = rootLayout.getContext();
        indicatorView = inflater.inflate(R.layout.view_loading_indicator, null);
        indicatorView.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        progressBar = (ProgressBar) indicatorView.findViewById(R.id.loadingIndicatorProgressBar);
        titleText = (TextView) indicatorView.findViewById(R.id.loadingIndicatorTitleText);

        rootLayout.addView(indicatorView);
    }

    /**
     * Same as the RelativeLayout constructor except for the LinearLayout params type; the overlay
     * is placed after any children the root already has.
     */
    public LoadingIndicatorHelper(LinearLayout rootLayout, LayoutInflater inflater) {
        context = rootLayout.getContext();
        indicatorView = inflater.inflate(R.layout.view_loading_indicator, null);
        indicatorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        progressBar = (ProgressBar) indicatorView.findViewById(R.id.loadingIndicatorProgressBar);
        titleText = (TextView) indicatorView.findViewById(R.id.loadingIndicatorTitleText);

        rootLayout.addView(indicatorView);
    }

    public void hideLoadingIndicator() {
        indicatorView.setVisibility(View.GONE);
    }

    public void showStaticMessage(String s) {
        progressBar.setVisibility(View.GONE);
        titleText.setText(s);
        indicatorView.setVisibility(View.VISIBLE);
    }

    public void showLoadingIndicator() {
        progressBar.setVisibility(View.VISIBLE);
        titleText.setText(context.getString(R.string.loading));
        indicatorView.setVisibility(View.VISIBLE);
    }

    /**
     * The title is always replaced; pbShouldVisible only decides whether the spinner shows with
     * it.
     */
    public void showLoadingIndicator(String s, boolean pbShouldVisible) {
        if (pbShouldVisible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        titleText.setText(s);
        indicatorView.setVisibility(View.VISIBLE);
    }

}
