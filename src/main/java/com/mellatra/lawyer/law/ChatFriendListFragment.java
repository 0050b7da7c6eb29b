/*
 * Shows the current user's friends in a list with an alphabet side bar and a floating letter
 * overlay. `onCreate` sets up the data objects and the adapter. `onActivityCreated` adds the
 * overlay to the window and loads friends from `friend.getItems`, and `onStart` fetches remote
 * friends in the background and then reloads. Each reload puts a "new friends" placeholder row at
 * the top: a tap on it opens `ChatFriendNewActivity`, and a long press on it is ignored. A long
 * press on a real row offers delete, which calls the remote delete and then drops the matching
 * rows. The overlay added in `initOverlay` is removed again in `onDestroy`, so these two calls
 * must stay paired.
 */
package com.mellatra.lawyer.law;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatra.account.LawyerDetailsActivity;
import com.mellatra.adapter.FriendListAdapter;
import com.mellatra.bll.Friend;
import com.mellatra.model.EFriend;
import com.mellatra.widget.MyLetterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatFriendListFragment extends BaseFragment {
    /**
     * Assigned in `onCreateView`, which also attaches `adapter` to the list.
     */
    ViewHolder viewHolder;
    /**
     * Built in `onCreate`, before `onCreateView` attaches it, and given the same `list` and
     * `alphaIndexer` objects.
     */
    FriendListAdapter adapter;
    /**
     * Entry 0 is delete, which is the only `which` value the long-press dialog handles.
     */
    private String[] PopMenuItems = {"删除"};
    Friend friend;
    /**
     * Stops a second remote fetch from starting in `onStart` while one is running; `onPostExecute`
     * clears it.
     */
    private boolean IsLoadRemoteing = false;
    /**
     * `ReLoad` replaces this reference, so code that runs later must read the field again and not
     * keep an old list.
     */
    List<EFriend> list = new ArrayList<EFriend>();
    
    private void DeleteItem(final int position) {
        // the list may be read again meanwhile (the remote refresh), so the row is known by its peer
        final int peer = list.get(position).PeerUserID;
        // `doInBackground` always returns false, and `onPostExecute` never looks at it, so rows
        // are removed whatever the remote delete did.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                friend.DeleteRemoteItem(app.getUserID(), peer);
                return false;
            }
            
            protected void onPostExecute(Boolean result) {
                // Walks backward so that removing an entry does not skip the next one; every row
                // with this peer is removed, duplicates included.
                for (int i = list.size() - 1; i >= 0; i--)
                    if (list.get(i).PeerUserID == peer)
                        list.remove(i);
                
                // Hands the adapter the current `list` field, which a reload may have swapped out
                // since the delete started.
                adapter.setData(list);
                adapter.notifyDataSetChanged();
            };
        }.execute();
    }
    
    /**
     * The overlay is inflated with no parent because it is added straight to the window manager,
     * not to the fragment's layout.
     */
    private void initOverlay() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlay = (TextView) inflater.inflate(R.layout.text_overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        // `FLAG_NOT_TOUCHABLE` and `FLAG_NOT_FOCUSABLE` let touches and focus pass through to the
        // list beneath the letter; `TRANSLUCENT` allows a see-through background.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(
                Context.WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }
    
    @Override
    public void onDestroy() {
        // Removes the view added in `initOverlay`; without this the overlay window would outlive
        // the fragment.
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(
                Context.WINDOW_SERVICE);
        windowManager.removeView(overlay);
        super.onDestroy();
    }
    
    private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {
        
        @Override
        public void onTouchingLetterChanged(final String s) {
            overlay.setText(s);
            overlay.setVisibility(View.VISIBLE);
            // Each letter change posts its own hide 1500 ms later; `OverlayThread` sets the
            // overlay to `GONE`.
            handler.postDelayed(overlayThread, 1500);
        }
        
    }
    
    /**
     * Created in `onCreate` on the thread that calls it and used only to post the overlay hide.
     */
    private Handler handler;
    private OverlayThread overlayThread;
    
    /**
     * Opens the details screen for the row's peer (`PeerUserID`), not for the row's own `UserID`.
     */
    private void doChat(EFriend model) {
        Intent intent = new Intent(getActivity(), LawyerDetailsActivity.class);
        intent.putExtra("UserID", model.PeerUserID);
        startActivity(intent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        friend = new Friend(getActivity());
        handler = new Handler();
        alphaIndexer = new HashMap<String, Integer>();
        overlayThread = new OverlayThread();
        adapter = new FriendListAdapter(getActivity(), app.getUserID(), list, alphaIndexer);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The overlay must exist before letters can be touched, so it is added before the first
        // load.
        initOverlay();
        ReLoad();
    }
    
    private void ReLoad() {
        // Replaces the list with a fresh read each time, so the placeholder below is added exactly
        // once per load.
        list = friend.getItems(app.getUserID());
        
        // Leading "new friends" entry, marked by FriendID -1
        EFriend newItem = new EFriend();
        // `FriendID` -1 is the marker the click handler matches in `case -1` and the long-press
        // handler rejects with `FriendID < 0`.
        newItem.FriendID = -1;
        newItem.NickName = "新的朋友";
        newItem.Icon = R.drawable.icon_add_friend;
        newItem.Alif = "";
        list.add(0, newItem);
        
        adapter.setData(list);
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_friend_list, container, false);
        viewHolder = new ViewHolder(view);
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // `onStart` runs every time the fragment becomes visible; the flag keeps those runs from
        // overlapping fetches.
        if (!IsLoadRemoteing) {
            IsLoadRemoteing = true;
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    friend.getRemoteItems(app.getUserID());
                    // The fetch result is not checked; true is always returned, so `ReLoad` always
                    // re-reads through `friend.getItems` afterwards.
                    return true;
                }
                
                protected void onPostExecute(Boolean result) {
                    IsLoadRemoteing = false;
                    if (result) {
                        ReLoad();
                    }
                }
            }.execute();
        }
    }
    
    /**
     * Despite its name this is only a `Runnable` posted to `handler`; it runs on that handler's
     * thread, not on a new one.
     */
    private class OverlayThread implements Runnable {
        
        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Declared here but assigned in `onCreate` and `initOverlay`, before `ReLoad` or any letter
     * touch uses them.
     */
    public HashMap<String, Integer> alphaIndexer;
    public TextView overlay;
    
    class ViewHolder {
        public MyLetterListView vLetterListView;
        public ListView vListView;
        
        public ViewHolder(View view) {
            vLetterListView = (MyLetterListView) view.findViewById(R.id.mllv_chat_friend_list);
            LetterListViewListener llvl = new LetterListViewListener();
            vLetterListView.setOnTouchingLetterChangedListener(llvl);
            vListView = (ListView) view.findViewById(R.id.lv_chat_friend_list);
            vLetterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
            vListView.setAdapter(adapter);
            vListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item comes from the adapter, so position 0 is the placeholder row.
                    EFriend item = (EFriend) parent.getItemAtPosition(position);
                    if (null != item) {
                        switch (item.FriendID) {
                        
                            case -1: {
                                Intent intent = new Intent(getActivity(), ChatFriendNewActivity.class);
                                startActivity(intent);
                                break;
                            }
                        
                            default: {
                                doChat(item);
                            }
                        }
                    }
                }
            });
            vListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
                        long id) {
                    final EFriend item = (EFriend) parent.getItemAtPosition(position);
                    // Returning false for the placeholder shows no menu and leaves the long press
                    // unconsumed.
                    if (item.FriendID < 0) {
                        return false;
                    }
                    new AlertDialog.Builder(getActivity())
                            .setItems(PopMenuItems, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // Finds the row again by peer id when the choice is
                                            // made, because `list` may have been replaced since
                                            // the dialog opened; only the first match is passed
                                            // on.
                                            for (int i = 0; i < list.size(); i++)
                                                if (list.get(i).PeerUserID == item.PeerUserID) {
                                                    DeleteItem(i);
                                                    break;
                                                }
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            })
                            
                            .show();
                    // Consumes the long press so that no item click follows it.
                    return true;
                }
            });
        }
    }
    
}
