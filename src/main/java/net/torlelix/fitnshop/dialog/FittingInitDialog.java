/*
 * Shows a progress popup that cannot be dismissed by the back key or an outside touch while
 * FittingManager.startDownload runs, turning each progress callback into a title string and a
 * percentage. When the task ends with result code -1, it runs a fixed post-update sequence in this
 * order: fill in character selections, fill in avatar rows, send character info, import character
 * files, apply a pending update. It then notifies the UpdateListener and dismisses itself. The
 * task field holds the running download; the Cancel button and cancelUpdate both stop it through
 * that field. The listener is read only when the callbacks fire.
 */
package net.torlelix.fitnshop.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fitnshop.fixou.R;

import java.util.ArrayList;

import net.torlelix.AppUtils;
import net.torlelix.AvatarItem;
import net.torlelix.FittingManager;
import net.torlelix.cache.AvatarManager.DataItem;
import net.torlelix.cache.MediaDataRepository;
import net.torlelix.fitnshop.AvatarDataManager;
import net.torlelix.fitnshop.MirrorVideoDb;
import net.torlelix.fittingmodenative.FittingModeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// use cancel button.
public class FittingInitDialog extends ImmersiveDialog implements View.OnClickListener {

	private final String tag = FittingInitDialog.class.getSimpleName();
	/**
	 * Appended to the progress value for display, so 42 becomes "42%".
	 */
	private final String percentSuffix = "%";

	private TextView titleText;
	private TextView progressText;
	private ProgressBar progressBar;
	private Button cancelButton;

	private UpdateListener listener;
	/**
	 * Null before startUpdate, and reset to null by onResult or by the Cancel button.
	 */
	private FittingManager.DownloadTask task;

	public FittingInitDialog(Activity activity) {
		super(activity);

		Log.i(tag, "FittingInitializeDialog()");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_fitting_initializer);

		// With both of these off, only the Cancel button, cancelUpdate or the end of the task
		// leads to closing the dialog.
		setCancelable(false); // disable back key event.
		setCanceledOnTouchOutside(false); // disable touch outside event.

		titleText = (TextView)this.findViewById(R.id.dialog_title_text);
		progressText = (TextView)this.findViewById(R.id.dialog_progressvalue_text);
		progressBar = (ProgressBar)findViewById(R.id.dialog_progressbar);
		cancelButton = (Button)findViewById(R.id.cancel_button);

		cancelButton.setOnClickListener(this);

		titleText.setText(getContext().getResources().getString(R.string.update_check_contents));

		cancelButton.setVisibility(View.VISIBLE);

		// Starts the text at "0%" and the bar at zero.
		setProgress(0);
	}

	public void setTitleText(String title) {
		titleText.setText(title);
	}

	public void setListener(UpdateListener listener) {
		this.listener = listener;
	}

	/**
	 * The same value drives both the label and the bar; ProgressBar clamps it to the range 0 to
	 * its max, but the label shows the raw value.
	 */
	private void setProgress(int value){
		progressText.setText(value + percentSuffix);
		progressBar.setProgress(value);
	}
	
	public void startUpdate() {

		FittingManager.ProgressListener callback = new FittingManager.ProgressListener() {
			@Override
			public void onStart() {
			}

			// Not part of the callback interface; it is reached only from onResult when the result
			// code is -2.
			public void onUpdateCancelled() {
				// 업데이트 중단.
				if (listener != null) {
					listener.onCancelled();
				}
			}

			@Override
			public void onProgress(int what, int state, int currentSize) {
				Resources res = getContext().getResources();
				String msg = res.getString(R.string.update_check_contents);
				switch (what) {
					case 0:
						msg = res.getString(R.string.update_check_contents);
						break;
					case 1:
						msg = res.getString(R.string.update_new_contents);
						break;
					case 2:
					case 3:
						msg = res.getString(R.string.update_updating);
						break;
				}

				setTitleText(msg);
				setProgress(currentSize);
			}

			@Override
			public void onResult(AppUtils.TaskResult result) {
				// A cancelled download ends with -2.
				if (result.resultCode == -2) {
					onUpdateCancelled();
				}

				// The post-update steps run only when resultCode is -1. sendCharacterInfo reads
				// the character rows, so saveCharacterItems must come before it.
				// importCharacterFiles runs before the pending update is applied.
				if (result.resultCode == -1) {
					Context context = getContext();
					// 캐릭터 아이템을 갱신합니다.
					saveCharacterItems();
					// 현재 아이템을 갱신합니다.
					saveItemList();
					// 캐릭터 정보를 전달합니다.
					sendCharacterInfo(context);
					// 피팅초기화를 합니다.
					FittingModeUtils.importCharacterFiles(context);
					// 예약된 업데이트를 적용합니다.
					applyPendingUpdate();
				}

				// The listener is called only after the post-update steps have finished, so it
				// sees their results.
				if (listener != null) {
					listener.onFinished(result);
				}

				// Clearing the field before dismiss means a later cancelUpdate has no task to
				// stop.
				task = null;
				dismiss();
			}
		};

		// The task is stored before the dialog appears, so the Cancel button already has something
		// to stop. show() is the immersive version from ImmersiveDialog.
		task = FittingManager.startDownload(getContext(), callback);
		show(); // show progress dialog.
	}

	/**
	 * Unlike the Cancel button, this keeps the reference; it is cleared when onResult runs.
	 */
	public void cancelUpdate() {
		if (task != null) {
			task.stopTask();
		}
	}

	/**
	 * A pending value of 1 clears every selection, rebuilds it through saveCharacterItems, and
	 * records 2, so the next call skips this block.
	 */
	private void applyPendingUpdate() {
		Context context = getContext();
		int pending = FittingManager.getPendingUpdate(context);
		// pending update = 1
		if (pending == 1) {
			MirrorVideoDb.getInstance(getContext()).clearSelection();
			saveCharacterItems();
			FittingManager.setPendingUpdate(context, 2);
		}
	}
	
	/** 캐릭터 아이템을 생성한다. 올바른 아이템이 여부를 판단해 갱신한다. */
	private void saveCharacterItems() {
		MirrorVideoDb dbCharacter = MirrorVideoDb.getInstance(getContext());
		MediaDataRepository mediaRepository = new MediaDataRepository(getContext());

        // Two paths. With no saved selection, every video item is written. With saved selections,
        // rows are rewritten only when gender 1 or gender 2 has no positive selected id for age 1.
        boolean isEmpty = !dbCharacter.hasSelection();
		if (isEmpty) {
			ArrayList<DataItem> list = mediaRepository.getAllRealVideoDataList();
			final int listSize = list.size();
			for (int i = 0; i < listSize; i++) {
				DataItem chItem = list.get(i);
				
				// Both flags stay 1 for any item whose type is not 1, and for any type-1 gender
				// and age pair not matched below.
				boolean isFirstChecked = true;
				boolean isSecondChecked = true;

				if (chItem.type == 1) {
					// A "FREE" size saves (0,1). For each listed gender and age pair, the first
					// flag is 1 and the second is 0 only for that pair's one size string; for
					// example, gender 1, age 1, size "130" saves (1,0).
					if (chItem.size.equals("FREE")) {
						isFirstChecked = false;
						isSecondChecked = true;
					} else if (chItem.gender == 1) { // MAN
						if (chItem.age == 1) { // ADULT
							isFirstChecked = true;
							isSecondChecked = !chItem.size.equals("130");
						} else if (chItem.age == 2) { // YOUTH
							isFirstChecked = true;
							isSecondChecked = !chItem.size.equals("44");
						}
					} else if (chItem.gender == 2) { // WOMAN
						if (chItem.age == 1) { // ADULT
							isFirstChecked = true;
							isSecondChecked = !chItem.size.equals("160");
						} else if (chItem.age == 2) { // YOUTH
							isFirstChecked = true;
							isSecondChecked = !chItem.size.equals("105");
						}
					}
				}

				dbCharacter.saveSelection(chItem.id, chItem.gender, chItem.age,
						isFirstChecked ? 1 : 0, isSecondChecked ? 1 : 0);
			}
		} else {
			int iHasAdultMan = dbCharacter.findSelectedVideoId(1, 1);
			int iHasAdultWoman = dbCharacter.findSelectedVideoId(2, 1);
			
			boolean isGoodData = false;
			// Only positive ids count as present, so 0 or a negative value for either gender
			// triggers the rewrite.
			if (iHasAdultMan > 0 && iHasAdultWoman > 0) {
				isGoodData = true;
			}
			
			if (!isGoodData) {
				ArrayList<DataItem> list = mediaRepository.getAllRealVideoDataList();
				int listSize = list.size();
				for (int i = 0; i < listSize; i++) {
					DataItem chItem = list.get(i);
					
					// In this repair path only age-1 items are rewritten, using the same flag rule
					// as above; rows for other ages are left as they are.
					if (chItem.age == 1) { // ADULT
						boolean isFirstChecked = true;
						boolean isSecondChecked = true;

						if (chItem.type == 1) {
							if (chItem.size.equals("FREE")) {
								isFirstChecked = false;
							} else if(chItem.gender == 1) {
								isSecondChecked = !chItem.size.equals("130");
							} else if(chItem.gender == 2) {
								isSecondChecked = !chItem.size.equals("160");
							}
						}

						dbCharacter.saveSelection(chItem.id, chItem.gender, chItem.age,
								isFirstChecked ? 1 : 0, isSecondChecked ? 1 : 0);
					}
				}
			}
		}
	}

	/** 캐릭터 정보 JSON을 전송한다. */
	private void sendCharacterInfo(Context context) {
		try {
			// Produces {"character_info":[{gender 1, age 2, real_id},{gender 2, age 2, real_id}]},
			// where real_id is the selected id stored for that pair. It runs after
			// saveCharacterItems, so the lookup sees the updated rows.
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();

			MirrorVideoDb dbCharacter = MirrorVideoDb.getInstance(context);

			JSONObject manJson = new JSONObject();
			manJson.put("gender", 1);
			manJson.put("age", 2); // set as a default.
			manJson.put("real_id", dbCharacter.findSelectedVideoId(1, 2));

			array.put(manJson);

			JSONObject womanJson = new JSONObject();
			womanJson.put("gender", 2);
			womanJson.put("age", 2); // set as a default.
			womanJson.put("real_id", dbCharacter.findSelectedVideoId(2, 2));

			array.put(womanJson);

			json.put("character_info", array);

			FittingModeUtils.convertFromUnity(context, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void saveItemList() {
		AvatarDataManager dbAvatar = AvatarDataManager.getInstance(getContext());

		// Two paths. When avatar rows exist, they are refilled only if gender 1 or gender 2 has no
		// age-1 row. When none exist, every repository avatar is saved.
		if (dbAvatar.hasAvatars()) {

			int dbBaseAvatarLen = dbAvatar.getAvatarCount(1, 1); // MAN-ADULT
			int dbBaseAvatarLen2 = dbAvatar.getAvatarCount(2, 1);// WOMAN-ADULT

			boolean isDataValid = false;
			if (dbBaseAvatarLen > 0 && dbBaseAvatarLen2 > 0) {
				isDataValid = true;
			}

			if (isDataValid == false) {
				MediaDataRepository mediaRepository = new MediaDataRepository(getContext());

				ArrayList<AvatarItem> manItems = mediaRepository.getAvatarDataList(1, 1);
				ArrayList<AvatarItem> womanItems = mediaRepository.getAvatarDataList(2, 1);

				// Base characters are added when either gender list is null or empty.
				if ((manItems == null || manItems.isEmpty()) || (womanItems == null || womanItems.isEmpty())) {
					sendBaseCharacters();
				}

				// Base 아바타 데이터를 검색한다.
				ArrayList<AvatarItem> avatars = mediaRepository.getAllAvatarDataList();
				final int dbAvatarLen = avatars.size();
				for (int i = 0; i < dbAvatarLen; ++i) {
					AvatarItem aItem = avatars.get(i);

					// Only age-1 avatars are written here, each with the fixed values 1 and 0.
					if (aItem.age == 1) {
						dbAvatar.saveAvatar(aItem.id, aItem.gender, aItem.age, 1, 0);
					}
				}
			}
		} else {
            MediaDataRepository mediaRepository = new MediaDataRepository(getContext());
            ArrayList<AvatarItem> avatars = mediaRepository.getAllAvatarDataList();
            // When the repository has no avatars, missing ones are requested for age 2 and then
            // age 1. The list is then read again at 490, so any items those calls added are saved
            // too.
            if (avatars == null || avatars.isEmpty()) {
                sendAdultCharacters();
            }

            avatars = mediaRepository.getAllAvatarDataList();
            final int listSize = avatars.size();
            for (int i = 0; i < listSize; i++) {
                AvatarItem aItem = avatars.get(i);

                // Unlike the refill path above, this saves every avatar regardless of age.
                dbAvatar.saveAvatar(aItem.id, aItem.gender, aItem.age, 1, 0);
            }
        }
	}

    /**
     * Makes two createMissingAvatars calls, first for the age-2 pair and then, through
     * sendBaseCharacters, for the age-1 pair. A JSON error in building the first payload skips
     * both calls.
     */
    private void sendAdultCharacters() {
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();

            JSONObject manJson = new JSONObject();
            manJson.put("gender", 1);
            manJson.put("age", 2);
            array.put(manJson);

            JSONObject womanJson = new JSONObject();
            womanJson.put("gender", 2);
            womanJson.put("age", 2);
            array.put(womanJson);

            json.put("character_info", array);

            FittingModeUtils.createMissingAvatars(getContext(), json);

            sendBaseCharacters();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/** 기본 아바타를 전송한다. */
	private void sendBaseCharacters() {
        // Sends {"character_info":[{gender 1, age 1},{gender 2, age 1}]} to createMissingAvatars.
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();

            JSONObject manJson = new JSONObject();
            manJson.put("gender", 1);
            manJson.put("age", 1);
            array.put(manJson);

            JSONObject womanJson = new JSONObject();
            womanJson.put("gender", 2);
            womanJson.put("age", 1);
            array.put(womanJson);

            json.put("character_info", array);

            FittingModeUtils.createMissingAvatars(getContext(), json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	@Override
	public void onClick(View view) {
		// This stops and drops the task but does not dismiss the dialog; closing is left to
		// onResult.
		if(view.getId() == R.id.cancel_button) {
			if(task != null){
				task.stopTask();
				task = null;
			}
		}
	}

	/**
	 * A -2 result produces onCancelled followed by onFinished; other results produce only
	 * onFinished.
	 */
	public interface UpdateListener {
		public void onCancelled();
		public void onFinished(AppUtils.TaskResult result);
	}

}
