/*
 * Loads one clothing item from the server by id on a background thread, turns the JSON reply into
 * a ClothesItem and reports the outcome to a callback. loadItem builds an ItemLoadRequest, reads
 * the server URL and account id from AppUtils, and startTask runs a ClothesDataCheckTask on the
 * AsyncTask thread pool. The task calls onStart first and fills its ItemLoadResult with a status
 * code and item in doInBackground. It then hands that same result object to onFinish from either
 * onPostExecute or onCancelled. Only status -1 reaches the callback with an item; stop cancels the
 * task so the cancel path reports -2 instead.
 */
package net.torlelix.fittingmodenative.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import net.torlelix.AppUtils;
import net.torlelix.fittingmodenative.ClothesListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClothesDataChecker
{
    private static final String tag = ClothesDataChecker.class.getSimpleName();

    /**
     * onStart runs on the UI thread before the request; onFinish runs once with the final result,
     * from either the normal finish or the cancel path.
     */
    public interface ClothesDataCallback
    {
        void onStart();
        void onFinish(ClothesDataResult result);
    }

    /**
     * Carries the status code and the request that produced it; ItemLoadResult adds the loaded
     * item.
     */
    public static class ClothesDataResult
    {
        public int status;
        public LoadRequest request;
    }

    /**
     * Empty base type so ClothesDataResult can hold a request; doInBackground casts it back to
     * ItemLoadRequest.
     */
    public static class LoadRequest
    {
    }

    /**
     * Returns the running task so the caller can stop it; an id of zero or less still starts a
     * task, which finishes with status 1 and no network call.
     */
    public static ClothesDataCheckTask loadItem(final int id, final ClothesDataCallback callback)
    {
        ClothesDataCheckTask.ItemLoadRequest req = new ClothesDataCheckTask.ItemLoadRequest();
        req.itemId = id;

        // The server URL is placed directly before "item/list" with no separator added, so it must
        // already end with a path separator.
        String server = AppUtils.getServerUrl();
        String accountUuid = AppUtils.getAccountUuid();
        return startTask(server, accountUuid, req, callback);
    }

    private static ClothesDataCheckTask startTask(String server, String accountUuid, ClothesDataCheckTask.ItemLoadRequest req,
                                                  ClothesDataCallback callback)
    {
        ClothesDataCheckTask task;
        task = new ClothesDataCheckTask(server, accountUuid, req, callback);
        // The thread-pool executor lets several item loads run at the same time instead of queuing
        // on AsyncTask's serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    public static class ClothesDataCheckTask extends AsyncTask<Void, Void, Void>
    {
        public static class ItemLoadRequest extends LoadRequest
        {
            public int itemId;
        }

        public static class ItemLoadResult extends ClothesDataResult
        {
            public ClothesListView.ClothesItem item;
        }

        /**
         * One result object per task, written on the background thread and then passed as the same
         * instance to onFinish on the UI thread.
         */
        private ItemLoadResult result = new ItemLoadResult();
        private String baseUrl;
        private String accountUuid;
        private ClothesDataCallback callback;
        private HttpClient http;

        public ClothesDataCheckTask(String baseUrl, String accountUuid,
                                    ItemLoadRequest req, ClothesDataCallback callback)
        {
            this.baseUrl = baseUrl;
            this.accountUuid = accountUuid;
            result.request = req;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute()
        {
            // The callback is optional; every callback call below checks for null.
            if (callback != null)
            {
                callback.onStart();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Every branch below replaces this value before the method returns normally.
            result.status = 0;

            ItemLoadRequest req = (ItemLoadRequest) result.request;
            // A missing request or a non-positive id skips the request entirely and yields status
            // 1.
            if (req != null && req.itemId > 0)
            {
                try
                {
                    String url;
                    // account_uuid is sent only when known; otherwise the same query is sent
                    // without it, for example ending in "&item_ids=42" for id 42.
                    if (accountUuid != null)
                    {
                        url = String.format(
                                "%sitem/list?account_uuid=%s&show=td_list,td_fitting,categories" +
                                        "&item_kids=all&td_status=activated&item_ids=%s",
                                baseUrl, accountUuid, String.valueOf(req.itemId));
                    }
                    else
                    {
                        url = String.format(
                                "%sitem/list?show=td_list,td_fitting,categories" +
                                        "&item_kids=all&td_status=activated&item_ids=%s",
                                baseUrl, String.valueOf(req.itemId));
                    }

                    http = new HttpClient();
                    String data = http.request(url, "GET", null);
                    // A null body gives status 11, the same code used for unreadable JSON.
                    if (data != null)
                    {
                        JSONObject obj = new JSONObject(data);
                        // Only the first entry of "results" is read; an empty array throws
                        // JSONException and ends as status 11.
                        JSONObject json = obj.getJSONArray("results").getJSONObject(0);
                        int id = json.getInt("id");

                        // If the server answers with a different item than the one asked for, the
                        // load fails with status 3.
                        if (req.itemId != id)
                        {
                            result.status = 3;
                        }
                        else
                        {
                            int version;
                            // "woman" maps to version 1, "man" to 2 and "unisex" to 3; any other
                            // value stops here with status 3 and no item.
                            String sex = json.getString("item_sex");
                            if (sex.equals("woman"))
                            {
                                version = 1;
                            }
                            else if (sex.equals("man"))
                            {
                                version = 2;
                            }
                            else if (sex.equals("unisex"))
                            {
                                version = 3;
                            }
                            else
                            {
                                result.status = 3;
                                return null;
                            }

                            // item_kids equal to 1 gives category 1, any other value gives 2;
                            // sale_type 0 marks the item disabled.
                            boolean isChild = json.getInt("item_kids") == 1;
                            int category = isChild ? 1 : 2;
                            boolean disabled = json.getInt("sale_type") == 0;

                            // Category ids are kept in the order the server lists them.
                            JSONArray array = json.getJSONArray("category_list");
                            ArrayList<Integer> optionIds = new ArrayList<Integer>();
                            for (int i = 0; i < array.length(); i++)
                            {
                                JSONObject catObj = array.getJSONObject(i);
                                optionIds.add(catObj.getInt("id"));
                            }

                            // All item fields are read before this point because the loop below
                            // reuses the json variable for td_list entries.
                            array = json.getJSONArray("td_list");
                            if (array != null)
                            {
                                boolean found = false;
                                // The item is accepted only if some td_list entry has rep_yn "1";
                                // the loop stops at the first match.
                                for (int i = 0; i < array.length(); i++)
                                {
                                    json = array.getJSONObject(i);
                                    String repYn = json.getString("rep_yn");
                                    if (repYn != null && repYn.equals("1"))
                                    {
                                        found = true;
                                        break;
                                    }
                                }

                                if (found)
                                {
                                    ClothesListView.ClothesItem item = new ClothesListView.ClothesItem();
                                    item.id = id;
                                    item.version = version;
                                    item.category = category;
                                    item.disabled = disabled;
                                    item.optionIds = optionIds;
                                    result.item = item;
                                    // -1 is the one status that deliverResult keeps the item for.
                                    result.status = -1;
                                }
                                else
                                {
                                    result.status = 3;
                                }
                            }
                            else
                            {
                                result.status = 3;
                            }
                        }
                    }
                    else
                    {
                        result.status = 11;
                    }
                }
                catch (IllegalArgumentException e)
                {
                    result.status = 10;
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    result.status = 10;
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    result.status = 11;
                    e.printStackTrace();
                }
            }
            else
            {
                result.status = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void na)
        {
            // Runs on the UI thread after doInBackground returns, and only if the task was not
            // cancelled.
            deliverResult(na);
        }

        protected void deliverResult(Void na)
        {
            // -1: 정상 로드
            if (result.status != -1)
            {
                // Guarantees the callback never sees an item alongside a failure status.
                result.item = null;
            }

            if (callback != null)
            {
                callback.onFinish(result);
            }
        }

        /**
         * Cancelling with true may interrupt the background thread; Android then calls onCancelled
         * instead of onPostExecute, so the callback receives status -2.
         */
        public void stop()
        {
            Log.d(tag, "StopTask()+");
            Status status = getStatus();
            if (status != Status.FINISHED)
            {
                cancel(true);
            }
        }

        @Override
        protected void onCancelled(Void na)
        {
            deliverCancel(na);
        }

        protected void deliverCancel(Void na)
        {
            Log.d(tag, "onCancelled()+");
            // -2 overwrites whatever status doInBackground had already set, and the item is
            // dropped.
            result.status = -2;
            result.item = null;

            if (callback != null)
            {
                callback.onFinish(result);
            }
        }
    }
}
