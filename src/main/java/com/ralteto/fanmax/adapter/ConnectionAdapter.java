/*
 * Backs a list of Bluetooth devices, each row a map of mac, original_name, custom_name and rssi
 * strings, and animates a two-stage delete UI on those rows. switchDeleteMode toggles step 1 for
 * every row: on the next rebinding each row's delete strip slides to show or hide its delete
 * image, and isAnimationExecution stays set until stopAnimationExecution. Tapping a row's delete
 * image starts step 2, which slides that one row aside and drops its delete button into place, and
 * step2DeletePosition records the single revealed row. Taps on names and delete buttons go to the
 * OnClickListener given by the host.
 */
package com.ralteto.fanmax.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralteto.fanmax.R;
import com.ralteto.fanmax.variable.Variable;
import com.dalrito.library.CustomVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConnectionAdapter extends BaseAdapter{
    private Context mContext;
    private OnClickListener mOnClickListener;
    /**
     * Durations in milliseconds; switchDeleteMode rewrites all three on every call that gets past
     * its early returns.
     */
    private int alphaTransAnimationTime = 300;
    private int step2LayoutAnimationTime = 300;
    private int step2TextViewAnimationTime = 500;
    /**
     * Each entry holds the string keys mac, original_name, custom_name and rssi; the list is
     * public, so changes made directly skip the notifyDataSetChanged that the methods below each
     * call.
     */
    public List<HashMap<String,String>> bluetoothArray;
    private AlphaAnimation showAlphaAnimation;
    private AlphaAnimation hideAlphaAnimation;
    /**
     * Margin templates for a row's delete strip, built by initLayoutParams: start margin 0 shows
     * the delete image, start margin -delete_image_width pushes it out past the start edge.
     */
    private LinearLayout.LayoutParams showDeleteImageParams;
    private LinearLayout.LayoutParams hideDeleteImageParams;
    /**
     * Stays true until the first switchDeleteMode call; while true, initLayoutParams re-measures
     * on every bind and rows outside delete mode keep their inflated margins.
     */
    private boolean isFirst = true;
    private boolean isDeleteMode = false;
    /**
     * Measured width of the delete image in pixels, used by the step 1 slides and the hidden
     * margin; it stays 0 until a row has been bound.
     */
    private int delete_image_width = 0;
    /**
     * 60 dp and 50 dp converted to pixels: how far step 2 slides sideways and how far the delete
     * button drops.
     */
    private final int delete_textview_width = Variable.dpToPixel(60);
    private final int delete_textview_height = Variable.dpToPixel(50);
    /**
     * Set by switchDeleteMode and cleared only by stopAnimationExecution; while set, every bind
     * replays the step 1 slide instead of applying static margins.
     */
    private boolean isAnimationExecution = false;
    /**
     * Position of the one row whose delete button is revealed, or -1; setDeleteAnimationStep2 sets
     * it, and the hide paths and clearAllData reset it.
     */
    private int step2DeletePosition = -1;
    /**
     * Visible range stored by setVisibleItem, which hideDeleteAnimationStep2 checks to decide
     * whether the revealed row still has a view to animate.
     */
    private int step2DeleteFirstItemPosition = -1;
    private int step2DeleteFirstItemCount = 0;
    /**
     * Views of the revealed row, captured when step 2 starts so the hide animation can run without
     * a holder.
     */
    private View step2DeleteLinearLayout;
    private View step2DeleteTextView;
    /**
     * Guards step 2 while its slide runs: both step 2 methods and switchDeleteMode return early
     * while it is set, and each animation's end listener clears it.
     */
    private boolean isStep2AnimationExection = false;
    /**
     * Set when delete mode is switched off while a row is revealed; the next bind of that position
     * runs the hide animation once and clears it.
     */
    private boolean isInitDeleteAnimation = false;
    /**
     * While true, taps on row names are ignored.
     */
    private boolean isRefresh = false;
    private boolean isDisconnectedStatus = true;

    /**
     * Each callback gets the adapter position that the tapped row was last bound to.
     */
    public interface OnClickListener {
        void onConnectionClick(final int position);
        void onDeleteClick(final int position);
        void onRenameClick(final int position);
    }

    /**
     * Child views of one inflated row, kept as the row view's tag so that recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        private LinearLayout item_delete_linearlayout;
        private LinearLayout delete_linearlayout;
        private ImageView delete_image;
        private TextView delete_textview;
        private TextView name_textview;
        private TextView status_textview;
    }

    public ConnectionAdapter(Context context) {
        mContext = context;
        bluetoothArray = new ArrayList<>();
    }

    public void setOnClickListener (OnClickListener onClickListener){
        mOnClickListener = onClickListener;
    }

    /**
     * rssi is stored as a string, and only the value "1000" makes getView show the row as
     * connected. The whole list is re-sorted on each add, so a row's position can shift and any
     * positions that callers hold go stale.
     */
    public void addBluetooth(String mac, String original_name, String custom_name, int rssi){
        Log.d("addBluetooth","mac = "+ mac+" ,originalName = "+original_name+" ,customName = "+custom_name);
        HashMap<String,String> map = new HashMap<>();
        map.put("mac",mac);
        map.put("original_name",original_name);
        map.put("custom_name",custom_name);
        map.put("rssi",rssi+"");
        bluetoothArray.add(map);
        Variable.dataSort(bluetoothArray, "rssi");
        ConnectionAdapter.this.notifyDataSetChanged();
    }

    /**
     * Replaces rather than appends: existing rows are dropped even when the given list is empty.
     */
    public void addAll(List<HashMap<String,String>> list){
        Variable.dataSort(list, "rssi");
        bluetoothArray.clear();
        bluetoothArray.addAll(list);
        notifyDataSetChanged();
    }

    public void clearAllData(){
        // Clears the step 2 busy flag so switchDeleteMode is not left blocked if rows vanish
        // during a slide, and the revealed row, so a new row at its position starts hidden.
        isStep2AnimationExection = false;
        step2DeletePosition = -1;
        bluetoothArray.clear();
        notifyDataSetChanged();
    }

    /**
     * Positions at or past the end are ignored; an empty string stored here still falls back to
     * original_name in getView.
     */
    public void setCustomName(int position,String customName){
        if (bluetoothArray.size() <= position){
            return;
        }

        Log.d("setNewName","position = "+ position+" ,customName = "+customName);
        bluetoothArray.get(position).put("custom_name",customName);
        notifyDataSetChanged();
    }

    /**
     * Stores null rather than removing the key, and getView treats that like an empty name by
     * showing original_name.
     */
    public void deleteNewName(int position){
        if (bluetoothArray.size() <= position){
            return;
        }

        Log.d("deleteNewName","position = "+ position);
        bluetoothArray.get(position).put("custom_name",null);
        notifyDataSetChanged();
    }

    /**
     * Past the end this returns null, as getCustomName does, while getMacAddress returns an empty
     * string.
     */
    public String getOriginalName(int position){
        if (bluetoothArray.size() <= position){
            return null;
        }

        HashMap<String,String> map = bluetoothArray.get(position);
        Log.d("getOriginalName","original_name = "+ map.get("original_name"));
        return map.get("original_name");
    }

    public String getCustomName(int position){
        if (bluetoothArray.size() <= position){
            return null;
        }

        HashMap<String,String> map = bluetoothArray.get(position);
        Log.d("getCustomName","custom_name = "+ map.get("custom_name"));
        return map.get("custom_name");
    }

    public String getMacAddress(int position){
        if (bluetoothArray.size() <= position){
            return "";
        }

        return bluetoothArray.get(position).get("mac");
    }

    /**
     * Built once, on the first switchDeleteMode; every row's delete image shares these two
     * animations, and later calls only change their durations.
     */
    private void initAnimation(){
        showAlphaAnimation = new AlphaAnimation(0, 1);
        showAlphaAnimation.setDuration(alphaTransAnimationTime);
        showAlphaAnimation.setInterpolator(new AccelerateInterpolator());
        hideAlphaAnimation = new AlphaAnimation(1, 0);
        hideAlphaAnimation.setDuration(alphaTransAnimationTime);
        hideAlphaAnimation.setInterpolator(new AccelerateInterpolator());
    }

    public void setRefresh(boolean isRefresh){
        this.isRefresh = isRefresh;
    }

    /**
     * Marks only the first row as not connected by setting its rssi to -50, since any value other
     * than "1000" shows disconnected; the list is not re-sorted.
     */
    public void clearConnectedStatus(){
        if(bluetoothArray.size() == 0){
            return;
        }

        Log.d("clearConnectedStatus","clearConnectedStatus");
        bluetoothArray.get(0).put("rssi","-50");
        notifyDataSetChanged();
    }

    /**
     * Does nothing while a step 2 slide runs or the list is empty, so the mode never flips in
     * those cases. Otherwise it requests a rebind of all rows, and getView applies step 1 to each.
     */
    public void switchDeleteMode(boolean isFast){
        if (isStep2AnimationExection){
            return;
        }else if (getCount() == 0){
            return;
        }

        // The shared animations must exist before the durations below are set on them, which is
        // why this runs first.
        if (isFirst){
            initAnimation();
        }

        isFirst = false;
        isDeleteMode = !isDeleteMode;
        isAnimationExecution = true;
        // Fast mode sets all three durations to 30 ms, so the hide slide lasts 20 ms; the fades
        // follow.
        if (isFast){
            alphaTransAnimationTime = 30;
            step2LayoutAnimationTime = 30;
            step2TextViewAnimationTime = 30;
        }else {
            alphaTransAnimationTime = 300;
            step2LayoutAnimationTime = 300;
            step2TextViewAnimationTime = 500;
        }
        showAlphaAnimation.setDuration(alphaTransAnimationTime);
        hideAlphaAnimation.setDuration(alphaTransAnimationTime);

        //判斷第2段的刪除是否顯示，如果顯示即需要執行第2段的動畫
        if (!isDeleteMode && step2DeletePosition != -1){
            isInitDeleteAnimation = true;
        }else {
            isInitDeleteAnimation = false;
        }

        notifyDataSetChanged();
    }

    public boolean getDeleteMode(){
        return isDeleteMode;
    }

    /**
     * Call this after the step 1 slides finish; until then, later binds such as those from
     * scrolling replay the slides.
     */
    public void stopAnimationExecution(){
        isAnimationExecution = false;
    }

    /**
     * Stores the first visible position and a count for the range check in
     * hideDeleteAnimationStep2; rows are not refreshed here.
     */
    public void setVisibleItem(int firstItemPosition, int firstItemCount){
        step2DeleteFirstItemPosition = firstItemPosition;
        step2DeleteFirstItemCount = firstItemCount;
    }

    public void setDisconnectedStatus(){
        isDisconnectedStatus = false;
    }

    @Override
    public int getCount() {
        return bluetoothArray.size();
    }

    @Override
    public View getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Binds one row in this order: name, status, step 1 delete strip state, click listeners, then
     * step 2 margins.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolder holder;

        // Inflates only when no recycled view is offered; the bold typeface is set once here
        // because recycled views keep it.
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_connection, null);
            holder.item_delete_linearlayout = (LinearLayout)view.findViewById(R.id.item_delete_linearlayout);
            holder.delete_linearlayout = (LinearLayout)view.findViewById(R.id.delete_linearlayout);
            holder.delete_image = (ImageView)view.findViewById(R.id.delete_imageview);
            holder.delete_textview = (TextView)view.findViewById(R.id.delete_textview);
            holder.name_textview = (TextView)view.findViewById(R.id.name_textview);
            holder.status_textview = (TextView)view.findViewById(R.id.status_textview);
            holder.status_textview.setTypeface(holder.status_textview.getTypeface(), Typeface.BOLD);
            view.setTag(holder);
        }else{
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        HashMap<String,String> map = bluetoothArray.get(position);
        String custom_name = map.get("custom_name");
        // A null or empty custom_name falls back to original_name; for example, custom_name ""
        // with original_name "Fan" shows "Fan".
        String name = map.get((custom_name == null || custom_name.equals(""))?"original_name":"custom_name");
        holder.name_textview.setText(name);

        // Only the exact string "1000" counts as connected; for example, the "-50" written by
        // clearConnectedStatus shows disconnected.
        if (map.get("rssi").equals("1000")){
            holder.status_textview.setText(R.string.connected);
        }else {
            holder.status_textview.setText(R.string.disconnected);
        }

        setDeleteAnimationStep1(holder);
        // Listeners are set again on every bind so a recycled view reports its current position,
        // not the one it was first built for.
        setOnClick(holder,position);

        CustomVariable.printLog("d","Test~~~~~~","isInitDeleteAnimation = " +isInitDeleteAnimation+" ,step2DeletePosition = "+step2DeletePosition);
        // The deferred hide runs only at the revealed position; other rows, and later binds, take
        // the static branch below.
        if(isInitDeleteAnimation && step2DeletePosition == position){
            hideDeleteAnimationStep2();
            isInitDeleteAnimation = false;
        }else {
            // Static margins keep recycled views consistent: the revealed position gets the slid
            // layout and the shown button, and every other row gets the resting layout with the
            // button parked above and inward by its height and width.
            if(step2DeletePosition == position){
                FrameLayout.LayoutParams params_layout = (FrameLayout.LayoutParams) holder.item_delete_linearlayout.getLayoutParams();
                params_layout.setMarginStart(-delete_textview_width);
                params_layout.setMarginEnd(delete_textview_width);
                holder.item_delete_linearlayout.setLayoutParams(params_layout);

                FrameLayout.LayoutParams params_text = (FrameLayout.LayoutParams) holder.delete_textview.getLayoutParams();
                params_text.topMargin  = 0;
                params_text.setMarginEnd(0);
                holder.delete_textview.setLayoutParams(params_text);
                holder.delete_textview.clearAnimation();
            }else{
                FrameLayout.LayoutParams params_layout = (FrameLayout.LayoutParams) holder.item_delete_linearlayout.getLayoutParams();
                params_layout.setMarginStart(0);
                params_layout.setMarginEnd(0);
                holder.item_delete_linearlayout.setLayoutParams(params_layout);

                FrameLayout.LayoutParams params_text = (FrameLayout.LayoutParams) holder.delete_textview.getLayoutParams();
                params_text.topMargin  = -delete_textview_height;
                params_text.setMarginEnd(delete_textview_width);
                holder.delete_textview.setLayoutParams(params_text);
                holder.delete_textview.clearAnimation();
            }
        }

        return view;
    }

    /**
     * Applies delete mode to one row's delete strip: animated slides while isAnimationExecution is
     * set, otherwise copies of the stored show or hide margins.
     */
    private void setDeleteAnimationStep1(final ViewHolder holder){
        initLayoutParams(holder);

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A duration equal to alphaTransAnimationTime means the showing animation ended, otherwise the hiding one
                if (animation.getDuration() == alphaTransAnimationTime){
                    LinearLayout.LayoutParams params_linearLayout = (LinearLayout.LayoutParams) holder.delete_linearlayout.getLayoutParams();
                    params_linearLayout.setMarginStart(0);
                    CustomVariable.printLog("d","Test~~~~~~","333333333");
                    holder.delete_linearlayout.setLayoutParams(params_linearLayout);
                }else {
                    LinearLayout.LayoutParams params_linearLayout = (LinearLayout.LayoutParams) holder.delete_linearlayout.getLayoutParams();
                    params_linearLayout.setMarginStart(-delete_image_width);
                    CustomVariable.printLog("d","Test~~~~~~","444444444");
                    holder.delete_linearlayout.setLayoutParams(params_linearLayout);
                }
                holder.delete_linearlayout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // Drops any slide left on this view from an earlier bind before starting a new slide or
        // setting margins.
        holder.delete_linearlayout.clearAnimation();
        if (isDeleteMode){
            if (isAnimationExecution) {
                // Slides the strip toward the end by the image width; for example, a 40 px image
                // moves the strip 40 px, and the end listener then makes margin 0 the real
                // position.
                TranslateAnimation transAnimation = new TranslateAnimation(0, delete_image_width, 0, 0);
                transAnimation.setDuration(alphaTransAnimationTime);
                transAnimation.setAnimationListener(animationListener);
                CustomVariable.printLog("d","Test~~~~~~","11111111");
                holder.delete_linearlayout.startAnimation(transAnimation);
                holder.delete_image.startAnimation(showAlphaAnimation);
            }else {
                CustomVariable.printLog("d","Test~~~~~~","22222222");
                // Each row gets its own copy, as the slide's end listener changes a row's params.
                holder.delete_linearlayout.setLayoutParams(new LinearLayout.LayoutParams(showDeleteImageParams));
            }
        }else {
            // Before the first switch, rows keep their inflated margins.
            if (!isFirst){
                if (isAnimationExecution) {
                    TranslateAnimation transAnimation = new TranslateAnimation(0, -delete_image_width, 0, 0);
                    transAnimation.setDuration(alphaTransAnimationTime - 10);
                    transAnimation.setAnimationListener(animationListener);
                    CustomVariable.printLog("d","Test~~~~~~","55555555");
                    holder.delete_linearlayout.startAnimation(transAnimation);
                    holder.delete_image.startAnimation(hideAlphaAnimation);
                }else {
                    CustomVariable.printLog("d","Test~~~~~~","666666666");
                    holder.delete_linearlayout.setLayoutParams(new LinearLayout.LayoutParams(hideDeleteImageParams));
                }
            }
        }
    }

    /**
     * Reveals one row's delete button and does nothing while a step 2 slide runs. The layout
     * slides 60 dp toward the start while the button moves 60 dp toward the end and 50 dp down,
     * from its parked spot into place.
     */
    private void setDeleteAnimationStep2(final ViewHolder holder, final int position){
        if (isStep2AnimationExection){
            return;
        }

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Both animations share this listener, so it runs twice; each run sets the same
                // final margins, so the second run changes nothing.
                FrameLayout.LayoutParams params_layout = (FrameLayout.LayoutParams) holder.item_delete_linearlayout.getLayoutParams();
                params_layout.setMarginStart(-delete_textview_width);
                params_layout.setMarginEnd(delete_textview_width);
                holder.item_delete_linearlayout.setLayoutParams(params_layout);
                holder.item_delete_linearlayout.clearAnimation();

                FrameLayout.LayoutParams params_text = (FrameLayout.LayoutParams) holder.delete_textview.getLayoutParams();
                params_text.topMargin  = 0;
                params_text.setMarginEnd(0);
                holder.delete_textview.setLayoutParams(params_text);
                holder.delete_textview.clearAnimation();
                isStep2AnimationExection = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        holder.item_delete_linearlayout.clearAnimation();
        holder.delete_textview.clearAnimation();

        //Execute animation
        TranslateAnimation layoutAnimation = new TranslateAnimation(0, -delete_textview_width, 0, 0);
        layoutAnimation.setInterpolator(new DecelerateInterpolator());
        // The reveal uses step2TextViewAnimationTime (500 ms normally), while hiding uses
        // step2LayoutAnimationTime (300 ms).
        layoutAnimation.setDuration(step2TextViewAnimationTime);
        layoutAnimation.setAnimationListener(animationListener);
        // Set before the slide starts, so a second tap during the slide is ignored.
        isStep2AnimationExection = true;
        holder.item_delete_linearlayout.startAnimation(layoutAnimation);
        step2DeleteLinearLayout = holder.item_delete_linearlayout;

        TranslateAnimation textAnimation = new TranslateAnimation(0, delete_textview_width, 0, delete_textview_height);
        textAnimation.setInterpolator(new DecelerateInterpolator());
        textAnimation.setDuration(step2TextViewAnimationTime);
        textAnimation.setAnimationListener(animationListener);
        holder.delete_textview.startAnimation(textAnimation);
        step2DeleteTextView = holder.delete_textview;

        //Set current layer position
        step2DeletePosition = position;
    }

    /**
     * Hides the revealed row through the views stored by setDeleteAnimationStep2 rather than a
     * holder, so any row's tap can trigger it.
     */
    private void hideDeleteAnimationStep2() {
        if (isStep2AnimationExection){
            return;
        }

        //If the delete layer is no longer in view, the delete data does not need to be cleared, so if reset is returned directly (because the animation is hidden, the view it displays does not exist)
        if (step2DeletePosition == -1 || step2DeletePosition < step2DeleteFirstItemPosition || step2DeletePosition > step2DeleteFirstItemPosition+step2DeleteFirstItemCount) {
            // For example, revealed position 10 with a first visible position of 3 and a count of
            // 5 lies past 8, so only the state is reset.
            isStep2AnimationExection = false;
            step2DeletePosition  = -1;
            return;
        }

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs once per animation, so twice in all; the second run writes the same values
                // and resets the position again.
                FrameLayout.LayoutParams params_layout = (FrameLayout.LayoutParams) step2DeleteLinearLayout.getLayoutParams();
                params_layout.setMarginStart(0);
                params_layout.setMarginEnd(0);
                step2DeleteLinearLayout.setLayoutParams(params_layout);
                step2DeleteLinearLayout.clearAnimation();

                FrameLayout.LayoutParams params_text = (FrameLayout.LayoutParams) step2DeleteTextView.getLayoutParams();
                params_text.topMargin  = -delete_textview_height;
                params_text.setMarginEnd(delete_textview_width);
                step2DeleteTextView.setLayoutParams(params_text);
                step2DeleteTextView.clearAnimation();
                isStep2AnimationExection = false;
                step2DeletePosition = -1;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        CustomVariable.printLog("d","Test~~~~~~","hideDeleteAnimationStep2  "+step2DeleteLinearLayout);

        //Execution animation
        TranslateAnimation layoutAnimation = new TranslateAnimation(0, delete_textview_width, 0, 0);
        layoutAnimation.setInterpolator(new DecelerateInterpolator());
        layoutAnimation.setDuration(step2LayoutAnimationTime);
        layoutAnimation.setAnimationListener(animationListener);
        isStep2AnimationExection = true;
        step2DeleteLinearLayout.startAnimation(layoutAnimation);

        TranslateAnimation textAnimation = new TranslateAnimation(0, -delete_textview_width, 0, -delete_textview_height);
        textAnimation.setInterpolator(new DecelerateInterpolator());
        textAnimation.setDuration(step2LayoutAnimationTime);
        textAnimation.setAnimationListener(animationListener);
        step2DeleteTextView.startAnimation(textAnimation);
    }

    /**
     * Measures the delete image and builds both margin templates from this row's current params;
     * this repeats on each bind until isFirst is cleared.
     */
    private void initLayoutParams(final ViewHolder holder){
        if (isFirst) {
            holder.delete_image.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            delete_image_width = holder.delete_image.getMeasuredWidth();
            // Copies, so showing and hiding keep their own margins.
            showDeleteImageParams = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) holder.delete_linearlayout.getLayoutParams());
            showDeleteImageParams.setMarginStart(0);
            hideDeleteImageParams = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) holder.delete_linearlayout.getLayoutParams());
            hideDeleteImageParams.setMarginStart(-delete_image_width);
        }
    }

    /**
     * Clicks are passed to mOnClickListener without a null check, so setOnClickListener must be
     * called before any row can be tapped.
     */
    private void setOnClick(final ViewHolder holder, final int position){

        holder.delete_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one row is revealed at a time: a tap on any delete image while a row is
                // revealed hides that row, even if it is a different one.
                if(step2DeletePosition != -1){
                    hideDeleteAnimationStep2();
                }else {
                    setDeleteAnimationStep2(holder,position);
                }
            }
        });

        holder.name_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRefresh){
                    return;
                }

                // A name tap first dismisses a revealed button; only when none is revealed does it
                // rename in delete mode or connect outside it.
                if (step2DeletePosition != -1){
                    hideDeleteAnimationStep2();
                }else if (isDeleteMode){
                    mOnClickListener.onRenameClick(position);
                }else {
                    mOnClickListener.onConnectionClick(position);
                }
            }
        });

        holder.delete_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete goes straight to the listener; removing the row and resetting step 2
                // state is left to the caller.
                mOnClickListener.onDeleteClick(position);
            }
        });
    }
}
