/*
 * Parses a paged item-list JSON object into page counters and an array of Item records. The
 * constructor reads info.start, count and total, then creates one Item per element of results.
 * Each Item copies its scalar fields and reduces the td_list and category_list arrays to arrays of
 * string IDs through its two helper parsers. Item is an inner class, so every Item holds a
 * reference to the ItemPage that built it.
 */
package net.torlelix.fitnshop.analytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 아이템 목록 응답을 파싱하는 클래스
 */
public class ItemPage {
    private final String infoKey = "info";
    private final String startKey = "start";
    private final String countKey = "count";
    private final String totalKey = "total";
    private final String resultsKey = "results";

    public final int start;
    public final int count;
    public final int total;

    /**
     * Null, not an empty array, when results is empty; the field is not final, so callers can
     * replace it after construction.
     */
    public Item[] items;

    /**
     * 전달받은 정보를 설정(script parse)
     * @param dataObject 응답 JSON 객체
     */
    public ItemPage(JSONObject dataObject) throws JSONException
    {
        // dataObject must be non-null and contain info and results; missing members throw
        // JSONException before any item is built.
        JSONObject infoObject = dataObject.getJSONObject(infoKey);

        start = infoObject.getInt(startKey);
        count = infoObject.getInt(countKey);
        total = infoObject.getInt(totalKey);

        JSONArray resultArray = dataObject.getJSONArray(resultsKey);
        if (resultArray != null && resultArray.length() > 0)
        {
            items = new Item[resultArray.length()];
            for (int i=0; i < items.length; i++)
            {
                items[i] = new Item(resultArray.getJSONObject(i));
            }
        }
        else
        {
            items = null;
        }
    }

    /**
     * Non-static, so an Item can only be created together with an enclosing ItemPage instance, as
     * in page.new Item(json).
     */
    public class Item
    {
        private final String idKey = "id";
        private final String nameKey = "name";
        private final String itemSexKey = "item_sex";
        private final String itemKidsKey = "item_kids";
        private final String purchaseUrlKey = "purchase_url";
        private final String itemPriceKey = "item_price";
        private final String currencyKey = "currency";
        private final String thumbnailUrlKey = "item_thumbnail_url";
        private final String brandIdKey = "brand_id";
        private final String brandNameKey = "brand_name";
        private final String saleTypeKey = "sale_type";
        private final String tdListKey = "td_list";
        private final String repYnKey = "rep_yn";
        private final String categoryListKey = "category_list";
        /**
         * Has the same "id" name as idKey, but is used for the id inside td_list and category_list
         * elements, which is read as a string rather than an int.
         */
        private final String idKeyAlt = "id";

        private final int id;
        private final String name;
        private final String itemSex;
        private final boolean itemKids;
        private final String purchaseUrl;
        private final double itemPrice;
        private final String currency;
        private final String thumbnailUrl;
        private final int brandId;
        private final String brandName;
        private final int saleType;
        private final String[] tdList;
        private final String[] categoryList;

        public Item(JSONObject jsonObject) throws JSONException
        {
            id = jsonObject.getInt(idKey);
            name = jsonObject.getString(nameKey);
            itemSex = jsonObject.getString(itemSexKey);
            // item_kids is optional: absent gives false, 1 gives true, and any other integer, such
            // as 2, also gives false.
            if (jsonObject.has(itemKidsKey))
            {
                itemKids = jsonObject.getInt(itemKidsKey) == 1 ? true : false;
            }
            else
            {
                itemKids = false;
            }
            purchaseUrl = jsonObject.getString(purchaseUrlKey);
            itemPrice = jsonObject.getDouble(itemPriceKey);
            currency = jsonObject.getString(currencyKey);
            thumbnailUrl = jsonObject.getString(thumbnailUrlKey);
            brandId = jsonObject.getInt(brandIdKey);
            brandName = jsonObject.getString(brandNameKey);
            saleType = jsonObject.getInt(saleTypeKey);

            // td_list and category_list must both be present, because get throws JSONException for
            // a missing name. A present value that is not an array, such as JSON null or a string,
            // yields a null field.
            tdList = parseRepresentativeIds(jsonObject.get(tdListKey));
            categoryList = parseCategoryIds(jsonObject.get(categoryListKey));
        }

        /**
         * 전달받은 값에서 대표(rep_yn == 1) 항목의 ID값을 가져온다.
         */
        private String[] parseRepresentativeIds(Object PropertyValue) throws JSONException
        {
            // Returns at most one ID, because the loop overwrites repId on every element with
            // rep_yn == 1 and the last one wins. For example,
            // [{id:"7",rep_yn:0},{id:"8",rep_yn:1},{id:"9",rep_yn:1}] gives ["9"]. With no
            // matching element, or an empty array, the result is null.
            String[] result = null;

            if (PropertyValue != null && PropertyValue instanceof JSONArray)
            {
                JSONArray Array = (JSONArray)PropertyValue;
                if (Array != null && Array.length() > 0)
                {
                    ArrayList<String> Ids = new ArrayList<String>();
                    String repId = null;
                    // Every element must be an object with an integer rep_yn, otherwise
                    // getJSONObject or getInt throws JSONException and the whole Item fails to
                    // parse.
                    for (int i=0, Len=Array.length(); i < Len; i++)
                    {
                        JSONObject subObject = Array.getJSONObject(i);
                        if (subObject != null && subObject.getInt(repYnKey) == 1)
                        {
                            repId = subObject.getString(idKeyAlt);
                        }
                    }
                    if (repId != null)
                    {
                        Ids.add(repId);
                    }
                    if (Ids != null && !Ids.isEmpty())
                    {
                        result = Ids.toArray(new String[Ids.size()]);
                    }
                    Ids.clear();
                }
            }

            return result;
        }

        /**
         * 전달받은 값에서 카테고리 ID를 가져온다.
         */
        private String[] parseCategoryIds(Object PropertyValue) throws JSONException
        {
            String[] result = null;

            if (PropertyValue != null && PropertyValue instanceof JSONArray)
            {
                JSONArray Array = (JSONArray)PropertyValue;
                if (Array != null && Array.length() > 0)
                {
                    ArrayList<String> Ids = new ArrayList<String>();
                    // Keeps every element's id in array order, so [{id:"3"},{id:"5"}] gives
                    // ["3","5"]; an empty array gives null rather than an empty array.
                    for (int i=0, Len=Array.length(); i < Len; i++)
                    {
                        JSONObject subObject = Array.getJSONObject(i);
                        if (subObject != null)
                        {
                            Ids.add(subObject.getString(idKeyAlt));
                        }
                    }
                    if (Ids != null && !Ids.isEmpty())
                    {
                        result = Ids.toArray(new String[Ids.size()]);
                    }
                    // Clearing the temporary list after toArray does not affect result, which is a
                    // separate array.
                    Ids.clear();
                }
            }

            return result;
        }

        public int getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public String getItemSex()
        {
            return itemSex;
        }

        public boolean isItemKids()
        {
            return itemKids;
        }

        public String getPurchaseUrl()
        {
            return purchaseUrl;
        }

        public double getItemPrice()
        {
            return itemPrice;
        }

        public String getCurrency()
        {
            return currency;
        }

        public String getThumbnailUrl()
        {
            return thumbnailUrl;
        }

        public int getBrandId()
        {
            return brandId;
        }

        public String getBrandName()
        {
            return brandName;
        }

        public int getSaleType()
        {
            return saleType;
        }

        public String[] getTdList()
        {
            return tdList;
        }

        public String[] getCategoryList()
        {
            return categoryList;
        }
    }
}
