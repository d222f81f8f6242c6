/*
 * Parses a paged brand-list JSON response into page counters and an array of Brand objects, each
 * of which can later hold named lists of BrandItem entries. The BrandPage constructor reads the
 * info block and builds one Brand per element of results. A Brand fills its key-to-list map only
 * through putItemsFromJson, which parses a response with BrandItem.parseList, or through
 * setItemsByKey, which swaps in a whole map. Brand.clear discards that map, so the other map
 * methods are meant to run before it.
 */
package net.torlelix.fitnshop.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 브랜드 목록 응답을 파싱하는 클래스
 */
public class BrandPage {
    private final String infoKey = "info";
    private final String startKey = "start";
    private final String countKey = "count";
    private final String totalKey = "total";
    private final String resultsKey = "results";

    /**
     * Copied from info.start, info.count and info.total; all three are 0 when the constructor is
     * given a null string.
     */
    public final int start;
    public final int count;
    public final int total;

    /**
     * Null, not an empty array, when the response is null or results has no elements; otherwise
     * there is one Brand per results element, in the same order.
     */
    public final Brand[] brands;

    /**
     * 전달받은 정보를 설정(script parse)
     * @param responseScript 응답 JSON 문자열, null이면 빈 결과
     */
    public BrandPage(String responseScript) throws JSONException
    {
        // A null response becomes an empty page instead of an error, while malformed JSON or a
        // missing info or results member throws JSONException out of the constructor.
        if (responseScript != null)
        {
            JSONObject dataObject = new JSONObject(responseScript);
            JSONObject infoObject = dataObject.getJSONObject(infoKey);

            start = infoObject.getInt(startKey);
            count = infoObject.getInt(countKey);
            total = infoObject.getInt(totalKey);

            JSONArray resultArray = dataObject.getJSONArray(resultsKey);
            // An empty results array leaves brands null, so callers must null-check rather than
            // test the length.
            if (resultArray != null && resultArray.length() > 0)
            {
                brands = new Brand[resultArray.length()];
                for (int i=0; i < brands.length; i++)
                {
                    brands[i] = new Brand(resultArray.getJSONObject(i));
                }
            }
            else
            {
                brands = null;
            }
        }
        else
        {
            start = count = total = 0;
            brands = null;
        }
    }

    /**
     * 브랜드 객체 클래스 정의
     */
    public static class Brand
    {
        private final String idKey = "id";
        private final String uuidKey = "uuid";
        private final String nameKey = "name";
        private final String accountIdKey = "account_id";
        private final String statusKey = "status";
        private final String regDateKey = "reg_date";

        private final int id;
        private String uuid;
        private final String name;
        private int accountId;
        private String status;
        private String regDate;

        /**
         * Maps a caller-chosen key to the item list parsed for it; LinkedHashMap keeps keys in
         * insertion order, which is the order getKeys returns.
         */
        private LinkedHashMap<String, ArrayList<BrandItem>> itemsByKey;

        public static class BrandItem
        {
            private final String idKey = "id";
            private final String nameKey = "name";
            private final String statusKey = "status";
            private final String priorityKey = "priority";

            private final int id;
            private final String name;
            private String status;
            private int priority;

            public BrandItem(int id, String name)
            {
                this.id = id;
                this.name = name;
            }

            public BrandItem(JSONObject jsonObject) throws JSONException
            {
                id = jsonObject.getInt(idKey);
                name = jsonObject.getString(nameKey);
                status = jsonObject.getString(statusKey);
                priority = jsonObject.getInt(priorityKey);
            }

            public int getId()
            {
                return id;
            }

            public String getName()
            {
                return name;
            }

            @Override
            public boolean equals(Object o)
            {
                boolean result = false;

                // Two items are equal when both id and name match; status and priority are
                // ignored, so items that differ only in those fields compare equal.
                if (o != null && o instanceof BrandItem)
                {
                    BrandItem item = (BrandItem)o;
                    if (item.getId() == id && item.getName().equals(name))
                    {
                        result = true;
                    }
                }

                return result;
            }

            /**
             * Expects a whole response string with a results array and returns a new list with one
             * BrandItem per element. An empty array gives an empty list, never null, while a
             * missing results member or an element lacking id, name, status or priority throws
             * JSONException.
             */
            static ArrayList<BrandItem> parseList(String responseScript) throws JSONException
            {
                ArrayList<BrandItem> Items = new ArrayList<BrandItem>();
                JSONObject dataObject = new JSONObject(responseScript);
                JSONArray resultArray = dataObject.getJSONArray("results");
                if (resultArray != null && resultArray.length() > 0)
                {
                    for (int j=0; j < resultArray.length(); j++)
                    {
                        Items.add(new BrandItem(resultArray.getJSONObject(j)));
                    }
                }

                return Items;
            }
        }

        /**
         * Only id, name and an empty item map are set here; uuid, status and regDate stay null and
         * accountId stays 0.
         */
        public Brand(int id, String name)
        {
            this.id = id;
            this.name = name;
            itemsByKey = new LinkedHashMap<String, ArrayList<BrandItem>>();
        }

        public Brand(JSONObject jsonObject) throws JSONException
        {
            id = jsonObject.getInt(idKey);
            uuid = jsonObject.getString(uuidKey);
            name = jsonObject.getString(nameKey);
            accountId = jsonObject.getInt(accountIdKey);
            status = jsonObject.getString(statusKey);
            regDate = jsonObject.getString(regDateKey);

            itemsByKey = new LinkedHashMap<String, ArrayList<BrandItem>>();
        }

        public void clear()
        {
            // Empties and then discards the item map; the other map methods of Brand dereference
            // itemsByKey directly, so they are meant to be called only before clear.
            if (itemsByKey != null)
            {
                itemsByKey.clear();
                itemsByKey = null;
            }
        }

        /**
         * 내부에서 관리하는 Item 리스트를 전달받은 값으로 바꾼다.
         * @param value 새 Item 리스트
         */
        public void setItemsByKey(LinkedHashMap<String, ArrayList<BrandItem>> value)
        {
            // Only the map's entries are removed, so lists that other code still holds are
            // untouched; the new map is stored by reference, so later changes the caller makes to
            // it show through here.
            itemsByKey.clear();
            itemsByKey = value;
        }

        /**
         * 이 브랜드의 items를 가져올때는 key가 필요한대, 그에 들어있는 정보를 설정한다.
         * @param key 아이템 리스트의 키
         * @param script 아이템 목록 JSON 문자열
         */
        public void putItemsFromJson(String key, String script) throws JSONException
        {
            Log.d("BrandItem", "GenerateCategoryInfo()+");

            if (key != null && script != null)
            {
                // 있다면 지우고 다시 넣는다.
                if (itemsByKey.containsKey(key))
                {
                    itemsByKey.remove(key);
                }
                // If parseList throws, the old list for this key has already been removed and
                // nothing is put back.
                itemsByKey.put(key, BrandItem.parseList(script));
            }
            else
            {
                // A null key or script is only logged, and the map is left unchanged.
                Log.e("BrandItem", "ERROR :: param is null.");
            }
        }

        /**
         * 브랜드의 아이디를 가져옴
         */
        public int getId()
        {
            return id;
        }

        public int getBrandId()
        {
            return getId();
        }

        /**
         * 브랜드의 이름을 가져옴
         */
        public String getName()
        {
            return name;
        }

        /**
         * 이 브랜드의 아이템 리스트를 가져온다.
         */
        public ArrayList<BrandItem> getItems(String key)
        {
            // Returns null both for a null key and for a key that was never put; a key put with an
            // empty list returns that empty list.
            if (key != null && itemsByKey.containsKey(key))
            {
                return itemsByKey.get(key);
            }
            return null;
        }

        /**
         * 이 브랜드의 아이템들이 관리하는 키 리스트를 가져온다.
         */
        public String[] getKeys()
        {
            // Returns a new array snapshot in insertion order, so later puts do not change an
            // array already returned.
            return itemsByKey.keySet().toArray(new String[itemsByKey.size()]);
        }

        public String[] getItemKeys()
        {
            return getKeys();
        }

        /**
         * 이 브랜드의 아이템들이 관리하는 키 리스트에 전달받은 키가 존재하는지 조사한다.
         */
        public boolean hasKey(String key)
        {
            return itemsByKey.containsKey(key);
        }
    }
}
