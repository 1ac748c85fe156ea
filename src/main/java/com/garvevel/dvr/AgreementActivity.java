/*
 * Consent screen shown before use of the app. It formats an intro with the app name and builds a
 * sentence in which the terms and privacy labels become tappable links opening WebViewActivity
 * with a title and URL. A ListView shows two permission explanations through AuthorityAdapter. The
 * left button returns RESULT_CANCELED, and the right one stores an "isAgreement" flag in "myPref"
 * and returns RESULT_OK.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.util.AppLog;

import com.inseal.CarDVR.R;

import java.util.ArrayList;
import java.util.List;

public class AgreementActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        TextView agreement_tv_01 = (TextView) findViewById(R.id.agreement_tv_01);
        agreement_tv_01.setText(String.format(getString(R.string.txt_agreement_01), this.getString(R.string.app_name)));

        TextView textView = (TextView) findViewById(R.id.text_agreement);
        String termsLabel, privacyLabel;

        termsLabel = getString(R.string.txt_agreement_acc);
        privacyLabel = getString(R.string.txt_agreement_privacy);

        String template = getString(R.string.txt_agreement_00);
        // Both labels are formatted into the template; their positions are then found with indexOf
        // on the formatted text.
        String fullText = String.format(template, termsLabel, privacyLabel);

        SpannableStringBuilder style = new SpannableStringBuilder(fullText);
        // indexOf finds the first occurrence only, and the text must contain the label, since -1
        // would give setSpan an invalid range.
        int termsIndex = fullText.indexOf(termsLabel);
        ClickableSpan termsLink = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AgreementActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.txt_pact));
                intent.putExtra("url", getString(R.string.url_terms_of_service));
                startActivity(intent);
            }
        };
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the label out of the link.
        style.setSpan(termsLink, termsIndex, termsIndex + termsLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int privacyIndex = fullText.indexOf(privacyLabel);
        ClickableSpan privacyLink = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AgreementActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.txt_privacy));
                intent.putExtra("url", getString(R.string.url_privacy_policy));
                startActivity(intent);
            }
        };
        style.setSpan(privacyLink, privacyIndex, privacyIndex + privacyLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(style);
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        List<AuthorityItem> itemList = new ArrayList<AuthorityItem>();
        itemList.add(new AuthorityItem(R.string.txt_authority_01, R.string.txt_directions_01, R.mipmap.ic_no_image));
        itemList.add(new AuthorityItem(R.string.txt_authority_02, R.string.txt_directions_02, R.mipmap.ic_no_image));

        ListView authorityList = (ListView) findViewById(R.id.authority_list);
        AuthorityAdapter adapter = new AuthorityAdapter(AgreementActivity.this, itemList);
        authorityList.setAdapter(adapter);

        Button btnLeft = (Button) findViewById(R.id.btn_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Declining finishes with RESULT_CANCELED so the caller can tell it apart from
                // acceptance.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Button btnRight = (Button) findViewById(R.id.btn_right);
        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences pref = getSharedPreferences("myPref",
                        MODE_PRIVATE);
                // Stores false under "isAgreement"; apply writes in the background, so the finish
                // below does not wait for the disk write.
                pref.edit().putBoolean("isAgreement", false).apply();
                // Sets the transition animation used as this activity closes.
                overridePendingTransition(R.anim.view_alpha_show, R.anim.bottombar_translate_hide);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    /**
     * 权限说明列表的适配器
     */
    public class AuthorityAdapter extends BaseAdapter {
        /**
         * Backing list read by getCount and getView; the adapter holds the caller's list rather
         * than a copy.
         */
        public List<AuthorityItem> items;
        public LayoutInflater inflater;
        public Context context;

        public AuthorityAdapter(Context context, List<AuthorityItem> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position boxed as an object, not the AuthorityItem, so row data has to
            // be read from items.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its holder stored as the tag only when
            // no view is supplied; a reused row recovers its holder from the tag.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.item_agreement, null);
                holder = new ViewHolder();
                holder.setNameView((TextView) convertView.findViewById(R.id.text_name));
                holder.setDetailView((TextView) convertView.findViewById(R.id.text_li));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AuthorityItem item = items.get(position);
            holder.getNameView().setText(item.getTitleRes());
            holder.getDetailView().setText(item.getDescriptionRes());

            // A fresh listener is attached on every bind, replacing whatever the recycled row had;
            // it only logs a local flag that is set to false.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isSetting;
                    isSetting = false;
                    AppLog.print("setOnClickListener " + isSetting);
                    if (isSetting) {
                    }

                }
            });
            return convertView;
        }
    }

    /**
     * Holds resource ids for one permission row: title and description strings plus an icon.
     */
    public class AuthorityItem {
        public int titleRes;
        public int descriptionRes;
        public int iconRes;

        public AuthorityItem(int titleRes, int descriptionRes, int iconRes) {
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
            this.iconRes = iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getDescriptionRes() {
            return descriptionRes;
        }



    }

    /**
     * Caches a row's two TextViews so rebinding a recycled row skips findViewById.
     */
    public class ViewHolder {
        public TextView nameView;
        public TextView detailView;

        public TextView getNameView() {
            return nameView;
        }

        public void setNameView(TextView nameView) {
            this.nameView = nameView;
        }

        public TextView getDetailView() {
            return detailView;
        }

        public void setDetailView(TextView detailView) {
            this.detailView = detailView;
        }
    }

}
