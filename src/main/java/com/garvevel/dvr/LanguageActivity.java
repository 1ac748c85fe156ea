/*
 * Shows a settings screen that lists language names from a string array resource, lets the user
 * pick one, and on confirm saves the choice and restarts the app. onCreate loads the array and the
 * saved index, falls back to an index derived from the device locale when nothing is saved, and
 * hands both to the adapter. Each row's view holder forwards taps to the activity's listener. The
 * listener records the selection, toggles the confirm button and rebinds the list so the chosen
 * row alone shows its flag image.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.ViewHolderCallback;
import app.media.list.ItemClickListener;
import app.util.AppLog;
import app.util.LanguageUtil;

import com.inseal.CarDVR.R;

import java.util.Locale;

public class LanguageActivity extends BaseActivity implements View.OnClickListener {
    public RecyclerView recyclerView;
    public LanguageAdapter adapter = null;
    public String[] languages = null;
    public Button sureButton;

    /**
     * A value of -1 means no stored choice. initDefaultLanguage replaces it with a locale-based
     * index before the adapter reads it.
     */
    public int savedLanguage = -1;
    public int selectedLanguage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        languages = getResources().getStringArray(R.array.array_language);
        savedLanguage = LanguageUtil.getSavedLanguage(this);
        // This must run after getSavedLanguage and before adapter.setSelectedPosition, or the list
        // would start with the -1 index and no row would be marked.
        initDefaultLanguage();

        TextView titleText = (TextView)findViewById(R.id.toolbar_title);
        titleText.setText(getString(R.string.language_setting));
        ImageButton leftBtn = (ImageButton)findViewById(R.id.left_btn);
        leftBtn.setOnClickListener(this);

        sureButton = (Button)findViewById(R.id.btn_sure);
        sureButton.setOnClickListener(this);
        sureButton.setVisibility(View.VISIBLE);
        // The button starts disabled because nothing differs from the saved choice yet, so
        // confirming always saves a row the user actually tapped.
        sureButton.setEnabled(false);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager llManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llManager);
        adapter = new LanguageAdapter(languages);
        adapter.setItemClickListener(mOnItemClickListener);
        adapter.setSelectedPosition(savedLanguage);
        recyclerView.setAdapter(adapter);

    }

    /**
     * The adapter copies this listener into each holder it creates, so it must be set before
     * setAdapter, as onCreate does.
     */
    public ItemClickListener mOnItemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int pos) {
            AppLog.e("mOnItemClickListener position:"+pos);
            // For example, with saved index 1, tapping row 1 keeps confirm disabled, while tapping
            // row 3 enables it.
            if(pos == savedLanguage){
                sureButton.setEnabled(false);
            } else {
                sureButton.setEnabled(true);
            }
            selectedLanguage = pos;
            adapter.setSelectedPosition(pos);
            // A full rebind is needed because the previously checked row must also be redrawn to
            // hide its flag.
            adapter.notifyDataSetChanged();
        }
    };


    public final void initDefaultLanguage() {
        if(savedLanguage == -1) {
            // getLanguage returns a lowercase code such as "fr", which maps to 2 below. A code
            // that none of the checks match, such as "ja", keeps the default 1.
            String lang = Locale.getDefault().getLanguage();
            AppLog.e("Language default:"+lang);
            // 0:简体中文, 1:English, 2:Français, 3:Deutsche, 4:Español, 5:Italiano
            savedLanguage = 1;
            if(lang.contains("zh")){
                savedLanguage = 0;
            } else if(lang.contains("fr")){
                savedLanguage = 2;
            } else if(lang.contains("de")){
                savedLanguage = 3;
            } else if(lang.contains("es")){
                savedLanguage = 4;
            } else if(lang.contains("it")){
                savedLanguage = 5;
            }

        }

    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_sure: {
                AppLog.e("Lang select:"+selectedLanguage);
                // The index is saved before the restart so the relaunched screens read the new
                // value.
                LanguageUtil.saveLanguage(this, selectedLanguage);
                // Relaunch the main screen in a fresh process
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                Process.killProcess(Process.myPid());
                System.exit(0);
                break;
            }
            case R.id.left_btn: {
                exit();
                break;
            }
        }
    }

    private void exit() {
        finish();
    }

    public static class LanguageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView titleText;
        public ImageView flagImage;
        public View divider;
        public ItemClickListener listener;

        /**
         * The callback argument is ignored; this constructor only delegates.
         */
        public LanguageViewHolder(View itemView, ViewHolderCallback callback) {
            this(itemView);
        }

        public LanguageViewHolder(View itemView) {
            super(itemView);
            flagImage = (ImageView)itemView.findViewById(R.id.img_flag);
            divider = (View)itemView.findViewById(R.id.line);
            titleText = (TextView)itemView.findViewById(R.id.txt);
            itemView.setOnClickListener(this);
        }

        public void bind(String text, boolean checked, boolean lineVisible){
            titleText.setText(text);
            if(checked) {
                flagImage.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the flag's layout space, so row text does not
                // shift when the selection changes.
                flagImage.setVisibility(View.INVISIBLE);
            }
            if(lineVisible) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            if(listener != null){
                // The reported index is the holder's current adapter position, which is the same
                // index the adapter uses into languages.
                listener.onItemClick(getAdapterPosition());
            }
        }

        /**
         * This is a static setter, so callers pass the holder explicitly, as onCreateViewHolder
         * does.
         */
        public static void setListener(LanguageViewHolder viewHolder, ItemClickListener listener) {
            viewHolder.listener = listener;
        }
    }

    public static class LanguageAdapter extends RecyclerView.Adapter {
        public String[] languages;
        public LayoutInflater inflater;
        public ItemClickListener itemClickListener;

        public int selectedPosition = 0;

        public LanguageAdapter(String[] languages){
            this.languages = languages;
        }

        public void bindItem(LanguageViewHolder holder, int pos) {
            // The divider is hidden only on the last row. With six entries, position 5 gets no
            // line.
            holder.bind(languages[pos], pos == selectedPosition, pos != languages.length-1);
        }

        @Override
        public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflater is created once from the first parent's context and reused for later
            // rows.
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }
            View itemView = inflater.inflate(R.layout.item_language, parent, false);
            LanguageViewHolder vh = new LanguageViewHolder(itemView, null);
            // The listener is captured when the holder is created, so changing itemClickListener
            // later does not affect holders that already exist.
            vh.setListener(vh, itemClickListener);
            return vh;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        public void setItemClickListener(ItemClickListener listener) {
            this.itemClickListener = listener;
        }

        @Override
        public int getItemCount() {
            // A null array yields an empty list instead of a crash.
            return languages == null ? 0 : languages.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LanguageViewHolder vh = (LanguageViewHolder)holder;
            bindItem(vh, position);
        }


    };

}
