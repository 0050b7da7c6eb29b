/*
 * Shows a panel of four entries and routes each click to another screen. Three entries start
 * activities, passing an ApiUri looked up in ApiCache under a menu key. The client entry runs a
 * plugin through app, with a bundle holding an entry address and the user id. onCreate must run
 * before any click, since it sets the ApiCache that onClick reads.
 */
package com.mellatra.lawyer.law.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.bll.ApiCache;
import com.mellatra.lawyer.law.BaseFragment;
import com.mellatra.lawyer.law.ChatMainActivity;
import com.mellatra.lawyer.law.FindLawyerActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.space.IndexActivity;

public class FragmentExchange extends BaseFragment implements View.OnClickListener {
    private MainActivity context;
    Dialog dialog;
    ViewHolder holder;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private ApiCache apiCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = (MainActivity) getActivity();
        apiCache = ApiCache.getInstance(context);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exchange, container, false);
        holder = new ViewHolder(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog when one exists, so it does not outlive the fragment.
        if (dialog != null)
            dialog.dismiss();

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onClick(View v) {
        // Clicks on any other view id fall through and do nothing.
        switch (v.getId()) {
            case R.id.ll_space:
                Intent intent = new Intent(getActivity(), IndexActivity.class);
                intent.putExtra("ApiUri", apiCache.getUri("menu_space"));
                startActivity(intent);
                break;
            case R.id.ll_client:
                // The plugin gets its settings as a bundle; app.RunPlugins is passed the plugin
                // package and the name of its activity class.
                Bundle data = new Bundle();
                data.putString("entry", "http://203.0.113.10:81/legalaid/queue/settingentry/");
                data.putLong("userid", app.getUserid());
                app.RunPlugins("com.mellatra.plugin.client", "com.mellatra.plugin.client.ListActivity", data);
                break;
            case R.id.ll_chat:
                Intent intentChat = new Intent(getActivity(), ChatMainActivity.class);
                intentChat.putExtra("ApiUri", apiCache.getUri("menu_friend"));
                startActivity(intentChat);
                break;
            case R.id.ll_find:
                Intent findIntent = new Intent(getActivity(), FindLawyerActivity.class);
                findIntent.putExtra("ApiUri", apiCache.getUri("menu_findlawyer"));
                startActivity(findIntent);

        }
    }

    /**
     * Looks up the four entry views in the inflated layout and sets this fragment as their click
     * listener; an id missing from the layout would make setOnClickListener throw.
     */
    class ViewHolder {
        private View ll_space;
        private View ll_chat;
        private View ll_find;
        private View ll_client;

        public ViewHolder(View v) {
            ll_space = v.findViewById(R.id.ll_space);
            ll_chat = v.findViewById(R.id.ll_chat);
            ll_find = v.findViewById(R.id.ll_find);
            ll_client = v.findViewById(R.id.ll_client);

            ll_space.setOnClickListener(FragmentExchange.this);
            ll_chat.setOnClickListener(FragmentExchange.this);
            ll_find.setOnClickListener(FragmentExchange.this);
            ll_client.setOnClickListener(FragmentExchange.this);
        }
    }


}
