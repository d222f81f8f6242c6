/*
 * Models a product catalog in two layers: package-private parsing classes that read JSON objects,
 * and public model classes that the getters hand out. PageInfo, BannerData, PositionedBannerData
 * and ProductBase each read one JSON object and mostly default absent members to 0 or null.
 * ProductListPage and ProductDetailPage read an info block and a data array into entry objects.
 * Each entry converts to a public model through toSummary or toDetail, copying its base fields and
 * turning its banner data into a Banner or PositionedBanner.
 */
package net.torlelix.fitnshop.analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCatalog
{
    public ProductListResponse getProductLists()
    {
        return productLists;
    }

    public ProductDetailResponse getProductDetails()
    {
        return productDetails;
    }



    /**
     * Every member is optional and a missing start, count or total becomes 0, but a present value
     * that is not an integer still throws JSONException.
     */
    static class PageInfo
    {
        private final String startKey = "start";
        private final String countKey = "count";
        private final String totalKey = "total";

        private final int start;
        private final int count;
        private final int total;

        public PageInfo(JSONObject jsonObject) throws JSONException
        {
            start = jsonObject.has(startKey) ? jsonObject.getInt(startKey) : 0;
            count = jsonObject.has(countKey) ? jsonObject.getInt(countKey) : 0;
            total = jsonObject.has(totalKey) ? jsonObject.getInt(totalKey) : 0;
        }

        /**
         * Creates a new PageRange on each call, so repeated getPageRange calls never share an
         * instance.
         */
        public PageRange toPageRange()
        {
            return new PageRange(start, count, total);
        }
    }

    abstract static class PagedResponse
    {
        private final String infoKey = "info";

        private PageInfo pageInfo;

        /**
         * The info member itself is required, unlike the fields inside it: getJSONObject throws
         * JSONException if it is missing or is not an object.
         */
        public PagedResponse(JSONObject jsonObject) throws JSONException
        {
            pageInfo = new PageInfo(jsonObject.getJSONObject(infoKey));
        }

        public PageRange getPageRange()
        {
            return pageInfo.toPageRange();
        }
    }

    static class BannerData
    {
        private final String contactUrlKey = "contact_url";
        private final String widthKey = "width";
        private final String heightKey = "height";
        private final String registeredDateKey = "registerd_date";
        private final String updatedDateKey = "updated_date";
        private final String deviceTypeKey = "device_type";

        final String contactUrl;
        final int width;
        final int height;
        final String registeredDate;
        final String updatedDate;
        final String deviceType;

        /**
         * Absent strings become null and absent sizes become 0, so a banner with no width or
         * height reports 0 rather than failing.
         */
        public BannerData(JSONObject jsonObject) throws JSONException
        {
            contactUrl = jsonObject.has(contactUrlKey) ? jsonObject.getString(contactUrlKey) : null;
            width = jsonObject.has(widthKey) ? jsonObject.getInt(widthKey) : 0;
            height = jsonObject.has(heightKey) ? jsonObject.getInt(heightKey) : 0;
            registeredDate = jsonObject.has(registeredDateKey) ? jsonObject.getString(registeredDateKey) : null;
            updatedDate = jsonObject.has(updatedDateKey) ? jsonObject.getString(updatedDateKey) : null;
            deviceType = jsonObject.has(deviceTypeKey) ? jsonObject.getString(deviceTypeKey) : null;
        }

        /**
         * Copies the values into a fresh Banner, whose fields are package-private, so only code in
         * this package can fill them.
         */
        public Banner toBanner()
        {
            Banner banner = new Banner();
            banner.contactUrl = contactUrl;
            banner.width = width;
            banner.height = height;
            banner.registeredDate = registeredDate;
            banner.updatedDate = updatedDate;
            banner.deviceType = deviceType;

            return banner;
        }
    }

    static class PositionedBannerData extends BannerData
    {
        private final String centerKey = "center";
        private final String xKey = "x";
        private final String yKey = "y";

        private final String heightRangeKey = "height_range";
        private final String minKey = "min";
        private final String maxKey = "max";

        private final float centerX;
        private final float centerY;
        private final int minHeight;
        private final int maxHeight;

        /**
         * Unlike the inherited fields, center and height_range are required objects; only the
         * members inside them default to 0.
         */
        public PositionedBannerData(JSONObject jsonObject) throws JSONException
        {
            super(jsonObject);

            // Parse the center.
            {
                JSONObject obj = jsonObject.getJSONObject(centerKey);
                // x and y are read as strings and then parsed, so both "0.5" and 0.5 work because
                // getString renders numbers as text. A non-numeric value throws
                // NumberFormatException, which is not a JSONException.
                centerX = obj.has(xKey) ? Float.parseFloat(obj.getString(xKey)) : 0;
                centerY = obj.has(yKey) ? Float.parseFloat(obj.getString(yKey)) : 0;
            }

            // Parse the height range.
            {
                JSONObject obj = jsonObject.getJSONObject(heightRangeKey);
                minHeight = obj.has(minKey) ? obj.getInt(minKey) : 0;
                maxHeight = obj.has(maxKey) ? obj.getInt(maxKey) : 0;
            }
        }

        /**
         * Because of this override, code that holds a BannerData reference still gets a
         * PositionedBanner, with its center and height range, when the data is positioned.
         */
        @Override
        public Banner toBanner()
        {
            return toPositionedBanner();
        }

        /**
         * Sets the private fields of PositionedBanner directly, which Java allows because both
         * classes are nested in ProductCatalog.
         */
        public PositionedBanner toPositionedBanner()
        {
            PositionedBanner banner = new PositionedBanner();
            banner.contactUrl = this.contactUrl;
            banner.width = this.width;
            banner.height = this.height;
            banner.registeredDate = this.registeredDate;
            banner.updatedDate = this.updatedDate;
            banner.deviceType = this.deviceType;
            banner.centerX = this.centerX;
            banner.centerY = this.centerY;
            banner.minHeight = this.minHeight;
            banner.maxHeight = this.maxHeight;

            return banner;
        }
    }

    abstract static class ProductBase
    {
        private final String codeKey = "code";
        private final String nameKey = "name";
        private final String descriptionKey = "description";
        private final String stateKey = "state";
        private final String priorityKey = "priority";
        private final String officialSiteUrlKey = "official_site_url";
        private final String registeredDateKey = "registerd_date";
        private final String updatedDateKey = "updated_date";

        final String code;
        final String name;
        final String description;
        final String state;
        final int priority;
        final String officialSiteUrl;
        final String registeredDate;
        final String updatedDate;

        /**
         * Each member is optional: absent strings become null and an absent priority becomes 0.
         */
        public ProductBase(JSONObject jsonObject) throws JSONException
        {
            code = jsonObject.has(codeKey) ? jsonObject.getString(codeKey) : null;
            name = jsonObject.has(nameKey) ? jsonObject.getString(nameKey) : null;
            description = jsonObject.has(descriptionKey) ? jsonObject.getString(descriptionKey) : null;
            state = jsonObject.has(stateKey) ? jsonObject.getString(stateKey) : null;
            priority = jsonObject.has(priorityKey) ? jsonObject.getInt(priorityKey) : 0;
            officialSiteUrl = jsonObject.has(officialSiteUrlKey) ? jsonObject.getString(officialSiteUrlKey) : null;
            registeredDate = jsonObject.has(registeredDateKey) ? jsonObject.getString(registeredDateKey) : null;
            updatedDate = jsonObject.has(updatedDateKey) ? jsonObject.getString(updatedDateKey) : null;
        }
    }

    static class PageRange
    {
        private final int start;
        private final int count;
        private final int total;

        PageRange(int start, int count, int total)
        {
            this.start = start;
            this.count = count;
            this.total = total;
        }
    }

    /**
     * getCount reads pageRange.count, so pageRange must be assigned before it is called.
     */
    abstract static class CountedListBase
    {
        PageRange pageRange;

        public int getCount()
        {
            return pageRange.count;
        }
    }

    /**
     * The public getters rename base fields: title is name, label is description, status is state,
     * and the background URL is officialSiteUrl. code, priority and the dates have no getter here.
     */
    public abstract static class ProductSummary
    {
        String code;
        String name;
        String description;
        String state;
        int priority;
        String officialSiteUrl;
        String registeredDate;
        String updatedDate;

        public String getTitle()
        {
            return name;
        }

        public String getLabel()
        {
            return description;
        }

        public String getStatus() { return state; }

        public String getBackgroundUrl()
        {
            return officialSiteUrl;
        }
    }

    public static class Banner
    {
        String contactUrl;
        int width;
        int height;
        String registeredDate;
        String updatedDate;
        String deviceType;

        public String getUrl()
        {
            return contactUrl;
        }

        public int getWidth()
        {
            return width;
        }

        public int getHeight()
        {
            return height;
        }
    }

    public static class PositionedBanner extends Banner
    {
        private float centerX;
        private float centerY;
        private int minHeight;
        private int maxHeight;

        /**
         * Exposes centerY only; centerX is stored but has no getter.
         */
        public float getRatio() {
            return centerY;
        }

        public int getMinHeight()
        {
            return minHeight;
        }

        public int getMaxHeight()
        {
            return maxHeight;
        }
    }

    public static class ProductListSummary extends ProductSummary
    {
        private Banner banner;

        public Banner getThumbnail() {
            return banner;
        }
    }

    public static class ProductDetail extends ProductSummary
    {
        private int productId;
        private PositionedBanner positionedBanner;
        private Banner banner;

        public int getId() {
            return productId;
        }

        public PositionedBanner getImage() {
            return positionedBanner;
        }

        public Banner getLogo() {
            return banner;
        }
    }

    public static class ProductDetailResponse extends CountedListBase
    {
        ProductDetail[] items;

        public ProductDetail[] getItems() {
            return items;
        }
    }

    public static class ProductListResponse extends CountedListBase
    {
        ProductListSummary[] items;

        public ProductListSummary[] getItems() {
            return items;
        }
    }

    static class ProductListEntry extends ProductBase
    {
        private final String imagesKey = "images";
        private final String coverKey = "cover";

        private final BannerData bannerData;

        /**
         * images.cover must be a non-empty array, and only its first element becomes the banner;
         * an empty or missing array throws JSONException.
         */
        public ProductListEntry(JSONObject jsonObject) throws JSONException
        {
            super(jsonObject);

            JSONObject imagesJsonObject = jsonObject.getJSONObject(imagesKey);
            JSONArray coverJsonArray = imagesJsonObject.getJSONArray(coverKey);
            JSONObject coverJsonObject = coverJsonArray.getJSONObject(0);

            bannerData = new BannerData(coverJsonObject);
        }

        /**
         * Builds a new summary on each call and converts the stored banner data again, so repeated
         * calls return distinct Banner objects.
         */
        public ProductListSummary toSummary()
        {
            ProductListSummary summary = new ProductListSummary();
            summary.code = this.code;
            summary.name = this.name;
            summary.description = this.description;
            summary.state = this.state;
            summary.priority = this.priority;
            summary.officialSiteUrl = this.officialSiteUrl;
            summary.registeredDate = this.registeredDate;
            summary.updatedDate = this.updatedDate;
            summary.banner = bannerData.toBanner();
            return summary;
        }
    }

    static class ProductListPage extends PagedResponse
    {
        private final String dataKey = "data";

        ProductListEntry[] entries;

        /**
         * The superclass parses info first, then data must be an array. Each element becomes an
         * entry in order, and an empty array gives a zero-length array rather than null.
         */
        public ProductListPage(JSONObject jsonObject) throws JSONException
        {
            super(jsonObject);

            JSONArray dataJsonArray = jsonObject.getJSONArray(dataKey);
            entries = new ProductListEntry[dataJsonArray.length()];

            for (int i = 0, Len = entries.length; i < Len; i++)
            {
                entries[i] = new ProductListEntry(dataJsonArray.getJSONObject(i));
            }
        }
    }

    static class ProductDetailEntry extends ProductBase
    {
        private final String imagesKey = "images";
        private final String coverKey = "cover";
        private final String biKey = "bi";

        private final String idKey = "id";

        private final int productId;
        private final PositionedBannerData positionedBannerData;
        private final BannerData bannerData;

        /**
         * Requires id, images.cover and images.bi. The first cover element is parsed with a center
         * and height range, and the first bi element is parsed as a plain banner; any missing part
         * throws JSONException.
         */
        public ProductDetailEntry(JSONObject jsonObject) throws JSONException
        {
            super(jsonObject);

            productId = jsonObject.getInt(idKey);

            JSONObject imagesJsonObject = jsonObject.getJSONObject(imagesKey);

            JSONArray coverJsonArray = imagesJsonObject.getJSONArray(coverKey);
            JSONObject coverJsonObject = coverJsonArray.getJSONObject(0);
            positionedBannerData = new PositionedBannerData(coverJsonObject);

            JSONArray biJsonArray = imagesJsonObject.getJSONArray(biKey);
            JSONObject biJsonObject = biJsonArray.getJSONObject(0);
            bannerData = new BannerData(biJsonObject);
        }

        /**
         * Returns a ProductDetail whose image is the positioned cover and whose logo is the bi
         * banner, each newly built on every call.
         */
        public ProductDetail toDetail()
        {
            ProductDetail summary = new ProductDetail();
            summary.productId = productId;
            summary.code = this.code;
            summary.name = this.name;
            summary.description = this.description;
            summary.state = this.state;
            summary.priority = this.priority;
            summary.officialSiteUrl = this.officialSiteUrl;
            summary.registeredDate = this.registeredDate;
            summary.updatedDate = this.updatedDate;
            summary.positionedBanner = positionedBannerData.toPositionedBanner();
            summary.banner = bannerData.toBanner();
            return summary;
        }
    }

    static class ProductDetailPage extends PagedResponse
    {
        private final String dataKey = "data";

        ProductDetailEntry[] entries;

        /**
         * Has the same shape as ProductListPage, but every data element must also carry the id and
         * both image arrays that ProductDetailEntry requires.
         */
        public ProductDetailPage(JSONObject jsonObject) throws JSONException
        {
            super(jsonObject);

            JSONArray dataJsonArray = jsonObject.getJSONArray(dataKey);
            entries = new ProductDetailEntry[dataJsonArray.length()];

            for (int i = 0, Len = entries.length; i < Len; i++)
            {
                entries[i] = new ProductDetailEntry(dataJsonArray.getJSONObject(i));
            }
        }
    }

    /**
     * Package-private and null until assigned; the public getters return them as stored, without a
     * copy.
     */
    ProductListResponse productLists;
    ProductDetailResponse productDetails;
}
