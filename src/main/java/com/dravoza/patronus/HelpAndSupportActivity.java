/*
 * Shows a five-page help walkthrough in a ViewPager with a row of dot indicators and Next and Skip
 * buttons. The same screenLayouts array drives the pages, the dots and the last-page check. Each
 * page change recolours the dots, and on the last page Next reads "GOT IT" and Skip is hidden.
 * Next moves forward one page or closes the screen after the last. Skip closes at once for a
 * logged-in user and otherwise asks for confirmation first. Each onStart reads the announcements
 * node once and closes the screen when its "value" child is true.
 */
package com.dravoza.patronus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class HelpAndSupportActivity extends AppCompatActivity
{
    private ViewPager pager;
    private LinearLayout dotsLayout;
    private Button nextButton,skipButton;
    /**
     * The array's order is the page order, and its length is the page count used by the adapter,
     * the dots and the last-page test.
     */
    private int[] screenLayouts;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_and_support);
        pager=findViewById(R.id.helpAndSupport_viewPager);
        dotsLayout=findViewById(R.id.helpAndSupport_layoutDots);
        nextButton=findViewById(R.id.helpAndSupport_next_button);
        skipButton=findViewById(R.id.helpAndSupport_skip_button);

        screenLayouts = new int[]
                {
                        R.layout.help_and_support_screen1,
                        R.layout.help_and_support_screen2,
                        R.layout.help_and_support_screen3,
                        R.layout.help_and_support_screen5,
                        R.layout.help_and_support_screen6
                };
        // Drawn before any page event so the first page's dot is highlighted from the start.
        updateDots(0);
        ScreenPagerAdapter pagerAdapter= new ScreenPagerAdapter();
        pager.setAdapter(pagerAdapter);
        ViewPager.OnPageChangeListener listener=new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                updateDots(position);
                // With five layouts the last index is 4, which switches the buttons to their final
                // state.
                if(position==screenLayouts.length-1)
                {
                    nextButton.setText("GOT IT");
                    skipButton.setVisibility(View.GONE);
                }
                else
                {
                    nextButton.setText("NEXT");
                    skipButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        };
        pager.addOnPageChangeListener(listener);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(HelpAndSupportActivity.this);
                // Users not yet marked logged in get a warning dialog; logged-in users leave
                // without one.
                if(!preferences.getBoolean("USER_LOGGED_IN",false) ) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(HelpAndSupportActivity.this,R.style.DialogTheme);
                    builder.setTitle(Html.fromHtml("<font color='#33B5E5'>Are you sure?</font>"));
                    builder.setMessage(Html.fromHtml("<font color='#33B5E5'>It is highly recommended that you read these instructions.</font>"));
                    builder.setPositiveButton("Skip", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alertDialog = builder.create();

                    alertDialog.show();
                }
                else
                {
                    finish();
                }

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // On page 2 this gives 3, which is below 5, so the pager moves; on page 4 it gives
                // 5 and the screen closes.
                int current = offsetFromCurrent(1);
                if(current<screenLayouts.length)
                {
                    pager.setCurrentItem(current);
                }
                else
                {
                    finish();
                }
            }
        });
    }

    private class ScreenPagerAdapter extends PagerAdapter
    {
        private LayoutInflater inflater;
        public ScreenPagerAdapter()
        {

        }
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The inflater is looked up again on each call and kept only in this field.
            inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false so the view can be added explicitly, and that same object is
            // returned as the page key.
            View view = inflater.inflate(screenLayouts[position], container, false);
            container.addView(view);

            // Searches the whole activity rather than just the new page, so it finds the terms
            // link in whichever attached page contains it, including this one now that it has been
            // added.
            TextView termsOfUse=findViewById(R.id.helpAndSupport_termsOfUse);
            if(termsOfUse!=null)
            {
                termsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
            }
            return view;
        }

        @Override
        public int getCount()
        {
            return screenLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Each page's key object is its own view, so identity comparison is enough.
            return view==object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            View view=(View)object;
            // Called when the pager drops a page from its kept range; the view is inflated again
            // if the user returns.
            container.removeView(view);
        }

    }

    private void updateDots(int currentPage)
    {
        // All dots are rebuilt from scratch on each call, with only the current page's dot in the
        // primary colour.
        TextView[] dots=new TextView[screenLayouts.length];
        dotsLayout.removeAllViews();
        for(int i=0;i<dots.length;i++)
        {
            dots[i]=new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(i==currentPage?getResources().getColor(R.color.colorPrimary):getResources().getColor(R.color.dot_light));
            dotsLayout.addView(dots[i]);
        }
    }
    private int offsetFromCurrent(int offset)
    {
        return pager.getCurrentItem()+offset;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // A single read per onStart, so the check runs again each time the screen becomes visible.
        FirebaseRefs.getAnnouncementsRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing child gives null, which the Boolean.TRUE.equals check treats as false;
                // a non-Boolean stored value would throw ClassCastException on this cast.
                Boolean showDetailsScreen=(Boolean)dataSnapshot.child("value").getValue();
                if(Boolean.TRUE.equals(showDetailsScreen))
                {
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
