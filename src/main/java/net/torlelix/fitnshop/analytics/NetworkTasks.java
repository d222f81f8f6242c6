/*
 * Runs background HTTP requests against the app's API and content servers and hands parsed results
 * back to the UI thread through TaskCallback. Each static start method builds one AsyncTask
 * subclass, runs it on AsyncTask.THREAD_POOL_EXECUTOR and returns it so the caller can later
 * cancel it. The tasks share one pattern: onPreExecute calls onStart, doInBackground builds a URL
 * from AppConfig base URLs and query values, fetches it with HttpRequester, parses the reply and
 * records a numeric status, and onPostExecute drops partial data unless the status is -2 before
 * calling onResult. A cancelled task reports -1 with a null result instead. The multi-brand task
 * chains up to three requests and calls fetchCategoryList, and the clothes task calls fetchBanners
 * first, both on their own background thread.
 */
package net.torlelix.fitnshop.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.torlelix.fitnshop.DeviceUtils;
import net.torlelix.fitnshop.DeviceUtils.AppConfig;

public class NetworkTasks {

	/**
	 * onStart is called on the UI thread before the request begins. onResult is called once on the
	 * UI thread. Status values: -2 means done, 1 a parameter error, 2 a network error, 3 bad
	 * response data and -1 cancelled. Status stays 0 when nothing set it, for example after a null
	 * response. On cancel the result is null. Otherwise its type depends on the task:
	 * Result, BlendVersionResult, MultiBrandState, a purchase URL String, a String[] of
	 * unavailable ids, ClothesInfoState or BannerInfoResult.
	 */
	public interface TaskCallback {
		public void onStart();
		public void onResult(int status, Object result);
	}
	
	/**
	 * AsyncTask requires executeOnExecutor to be called on the main thread, so every start method
	 * here must be too; the returned task has already been started and cannot be executed again.
	 */
	public static ChkInfoTask checkAppVersion(Context context, TaskCallback listener) {
		ChkInfoTask task = new ChkInfoTask(context, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return task;
	}
	
	/**
	 * Asks the API for version data about the installed package and reports it as a Result whose
	 * status follows the codes listed on TaskCallback.
	 */
	public static class ChkInfoTask extends AsyncTask<Void, Void, Void> {
		
	    public class Result {
	        public int status    = 0;    // 0 : 초기화 -2 : 완료 1 : 파라미터 오류 2 : 네트워크 오류 3 : 응답 data 오류 -1 : 취소
	        public String os;
	        public String appLink;
	        public int version;
	        public int requiredVersion;
	        public boolean sdkPermission;
	    }
		
        private TaskCallback callback = null;
        private Context context = null;
        
        private Result result = new Result();
        
        /**
         * urlFormat ends with '?' and every parameter format starts with '&', so the finished URL
         * has the shape
         * base/v2/package/chkInfo?&pkg_name=<package>&os=android&version=<versionCode>.
         */
        private final String urlFormat                  = "%s/v2/package/chkInfo?";
        private final String pkgNameFormat              = "&pkg_name=%s";
        private final String osFormat                   = "&os=%s";
        private final String versionFormat              = "&version=%s";

        /**
         * All five keys must be present in the reply; a missing key or wrong type makes the
         * getString, getInt or getBoolean call throw JSONException, which becomes status 3.
         */
        private final String osKey                  	= "os";
        private final String appLinkKey                 = "app_link";
        private final String versionKey                 = "version";
        private final String requiredVersionKey         = "required_version";
        private final String sdkPermissionKey           = "sdk_permission";    
	
		public ChkInfoTask(Context context, TaskCallback listener) {
			this.context = context;
			this.callback = listener;
		}


        @Override
        protected void onPreExecute () {
        	if (callback != null) {
        		callback.onStart();
        	}
        }

        @Override
        protected Void doInBackground(Void... params) {
            if ( context != null) 
            {
            	HttpRequester  httpRequester;
                try
                {
                	// The package name and versionCode sent to the server come from the running
                	// app's own PackageInfo; NameNotFoundException is reported as status 1, the
                	// parameter error.
                	PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                	
                    StringBuilder urlBuilder = new StringBuilder(String.format(urlFormat, AppConfig.apiBaseUrl));
                    
					urlBuilder.append(String.format(pkgNameFormat,  pi.packageName));
					urlBuilder.append(String.format(osFormat,       "android"));
					urlBuilder.append(String.format(versionFormat,   pi.versionCode));
					
					String url = urlBuilder.toString();
                    
                    httpRequester = new HttpRequester();
                    // A null reply skips parsing entirely and leaves the status at 0, so the
                    // callback receives 0 and an emptied Result rather than an error code.
                    String responseData = httpRequester.request(url, "GET", null);
                    
                    Log.d( "NetworkManager", "FitNshop doInBackground()+"+url );
                    
                    if (responseData != null) {
                        DeviceUtils.logSilently(responseData);
                    	JSONObject jdata = new JSONObject(responseData);
                        result.os                   = jdata.getString(osKey);
                        result.appLink              = jdata.getString(appLinkKey);
                        result.version              = jdata.getInt(versionKey);
                        result.requiredVersion      = jdata.getInt(requiredVersionKey);
                        result.sdkPermission        = jdata.getBoolean(sdkPermissionKey);
                        // The status turns -2 only after all five fields parsed; if a later getter
                        // throws, the fields already filled stay set until onPostExecute clears
                        // them.
                        result.status              = -2;
                    }

                } catch(PackageManager.NameNotFoundException e) {
                	result.status = 1;
        			e.printStackTrace();
                } catch(IllegalArgumentException e) {
                	result.status = 2;
        			e.printStackTrace();
                } catch(IOException e) {
                	result.status = 2;
        			e.printStackTrace();
                } catch(JSONException e) {
                	result.status = 3;
        			e.printStackTrace();
                }
            } else {
                // Without a context there is no PackageManager to read, so the task ends
                // immediately with the parameter error status 1.
                result.status  = 1;
                Log.e("NetworkManager", "ERROR :: wrong param.");
            }

            return null;
        }
        
        /**
         * This method shall be called on the UI thread.
         */
        @Override
        protected void onPostExecute(Void param) {
        	int status = result.status; 
        	
        	// Any status other than -2 resets every data field to its default, so callers never
        	// see values from a half-parsed reply.
        	if(status != -2) {
        		result.os = null;
        		result.appLink = null;
        		result.requiredVersion = 0;
        		result.version = 0;
        		result.sdkPermission = false;
        	}
        	
        	if(callback != null) {
        		callback.onResult(status, result);
        	}
        }

        /**
         * AsyncTask calls this instead of onPostExecute once the task has been cancelled, so the
         * caller gets -1 and a null result even if doInBackground had finished its request.
         */
        @Override
        protected void onCancelled(Void param) {
            Log.d("NetworkManager", "onCancelled()+");

        	if (callback != null) {
        		callback.onResult(-1, null);
        	}

        }
    }

	public static BlendVersionTask startBlendVersion(TaskCallback listener) {
		BlendVersionTask task = new BlendVersionTask(listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}
	
	/**
	 * Fetches the current blendshape version number and reports it as a BlendVersionResult.
	 */
	public static class BlendVersionTask extends AsyncTask<Void, Void, Void> {
		
	    public class BlendVersionResult {
	        public int status    = 0;    // 0 : 초기화 -2 : 완료 2 : 네트워크 오류 3 : 응답 data 오류 -1 : 취소
	        public int blendshapeVersion;
	    }

        private TaskCallback callback = null;
        
        // 결과값.
        private BlendVersionResult state = new BlendVersionResult();
        
        /**
         * The request carries no query parameters; the base URL is the only input.
         */
        private final String urlFormat = "%s/package/checkBlendVersion";
        private final String resultsKey = "results";
        private final String blendVersionKey = "blendshape_version";

        public BlendVersionTask(TaskCallback listener) {
            callback = listener;
        }

        @Override
        protected void onPreExecute () {
        	if (callback != null) {
        		callback.onStart();
        	}
        }

		@Override
		protected Void doInBackground(Void... params) {
            try {
            	String url = String.format(urlFormat, AppConfig.apiBaseUrl);

            	HttpRequester httpRequester = new HttpRequester();

            	String jsonData = httpRequester.request(url, "GET", null);
            	
            	// As in ChkInfoTask, a null reply leaves the status at 0.
            	if(jsonData != null) {
                    DeviceUtils.logSilently(jsonData);

                    JSONArray jsonList = new JSONObject(jsonData).getJSONArray(resultsKey);

                    // Only the first element of the results array is read; an empty array is
                    // treated as bad response data (status 3).
                    if(jsonList != null && jsonList.length() > 0) {
                    	JSONObject rawData = jsonList.getJSONObject(0);
                        state.blendshapeVersion = rawData.getInt(blendVersionKey);
                        state.status = -2;
                    } else {
                    	state.status = 3;
                    }
            	}
            	
            } catch(IllegalArgumentException e) {
            	state.status = 2;
            	e.printStackTrace();
            } catch (IOException e) {
            	state.status = 2;
				e.printStackTrace();
			} catch (JSONException e) {
				state.status = 3;
				e.printStackTrace();
			}

			return null;
		}

        /**
         * This method shall be called on the UI thread.
         */
        @Override
        protected void onPostExecute(Void param) {
        	int status = state.status; 

        	// A failed or unset status resets the version to 0 before delivery.
        	if(status != -2) {
        		state.blendshapeVersion = 0;
        	}
        	
        	if(callback != null) {
        		callback.onResult(status, state);
        	}
        }

        @Override
        protected void onCancelled(Void param) {
            Log.d("NetworkManager", "onCancelled()+");

        	if (callback != null) {
        		callback.onResult(-1, null);
        	}

        }
	}

	/**
	 * The query decides which of the three request stages run; see MultiBrandQuery.
	 */
	public static BrandItemRequestTask startMultiBrand(Activity activity, 
			BrandItemRequestTask.MultiBrandQuery query, TaskCallback listener) {
		BrandItemRequestTask task = new BrandItemRequestTask(activity, query, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return task;
	}
	
	/**
	 * Runs up to three requests in a fixed order, ads then brand items then the brand list, and
	 * collects everything into one MultiBrandState. A stage that fails stops the whole task at
	 * once, so later stages are not run and the status names the first failure.
	 */
	public static class BrandItemRequestTask extends AsyncTask<Void, Void, Void> {
		/**
		 * One state object lives for the whole task and is the object handed to onResult, so
		 * fields set by earlier stages are still there when later ones run.
		 */
		private final MultiBrandState state = new MultiBrandState();
		/**
		 * Kept in a field only so cancelTask can reach the requester used by the ad and brand-item
		 * stages; the brand-list stage and fetchCategoryList create their own requesters.
		 */
		private HttpRequester httpRequester = null;
		private TaskCallback callback = null;
		private Activity activity = null;

		/**
		 * adData holds both the ad product lists and the brand item details; brands and brandMap
		 * come from the brand-list stage.
		 */
		public class MultiBrandState
	    {
	        public int status                                                               = 0;
	        public MultiBrandQuery query                                                    = null;
	        public ProductCatalog adData                                           		= null;
		    public BrandPage brands                                               			= null;
	        public LinkedHashMap<String, ArrayList<BrandPage.Brand.BrandItem>> brandMap 				= null;
	    }
		
		/**
		 * Each start/count pair enables one stage of BrandItemRequestTask. The -1 defaults mean that
		 * stage is not requested.
		 */
		public static class MultiBrandQuery {
	        /**
	         * A stage runs only when its start is 0 or more and its count is above 0, so leaving
	         * either value at -1 turns that stage off.
	         */
	        public int adStart                                                              = -1;
	        public int adCount                                                              = -1;

	        public int brandStart                                                           = -1;
	        public int brandCount                                                           = -1;

	        public int brandListStart                                                           = -1;
	        public int brandListCount                                                           = -1;
		};
		
		/**
		 * The query must not be null, because doInBackground reads its fields without checking.
		 */
		public BrandItemRequestTask(Activity activity, MultiBrandQuery query, TaskCallback listener) {
			super();
			Log.d("NetworkManager", "MultiBrandItemTask()+");
			this.activity = activity;
			this.callback = listener;
			this.state.query = query;
		}
		
		@Override
		protected void onPreExecute() {
			if(callback != null) {
				callback.onStart();
			}
		}
		
		/**
		 * Example: adStart 0, adCount 10 and the other pairs left at -1 runs only the ad stage,
		 * then reaches the final assignment and reports -2 with adData.productLists filled. If no
		 * stage is requested at all, the task still reports -2 with every data field null.
		 */
		protected Void doInBackground(Void... params) {
            Log.d("NetworkManager", "doInBackground()+");
			
	        try {
	            httpRequester = new HttpRequester();

	            // The screen qualifier is sent as device_model in both content-server requests.
	            String screenType = DeviceUtils.getScreenQualifier(activity);
	            Log.d("NetworkManager", "Check resolution : " + screenType);

	            if (state.query.adStart >= 0 && state.query.adCount > 0) {
	                // With adStart 0 and adCount 10 this yields
	                // contentBaseUrl/AD/all?start=0&count=10&device_model=<qualifier>&device_os=android,
	                // followed by the state and time parameters.
	                String url = String.format("%s?start=%d&count=%d&device_model=%s&device_os=%s",
	                        AppConfig.contentBaseUrl + "/AD/all",
	                        state.query.adStart, state.query.adCount, screenType, "android");

	                // In show-all mode the content server is asked for items in every state;
	                // otherwise only activated items are requested.
	                if(AppConfig.isShowAllStatus()) {
		                url += String.format("&state=%s", "all");
	                } else {
		                url += String.format("&state=%s", "activated");
	                }

	                // A cache-busting suffix, the current time, is added to the content
	                // URLs for ads and brand items. It is not added to the brand list URL.
	                url += "&" + System.currentTimeMillis();

	                String responseData = httpRequester.request(url, "GET", null);

	                // Unlike the single-request tasks, a null reply here counts as a network error
	                // (status 2) and ends the task.
	                if (responseData == null) {
	                	state.status                     = 2;
	                    return null;
	                }
	            
	                // 응답 데이터 처리.
	                try {
	                    DeviceUtils.logSilently(responseData);

	                    // API 응답 결과를 받기 위한 객체.
	                    JSONObject jdata = new JSONObject(responseData);
	                    ProductCatalog.ProductListPage pageData = new ProductCatalog.ProductListPage(jdata);

	                    ProductCatalog.ProductListResponse listResponse = new ProductCatalog.ProductListResponse();
	                    listResponse.pageRange = pageData.getPageRange();
	                    listResponse.items = new ProductCatalog.ProductListSummary[pageData.entries.length];

						// Cancellation is checked before converting each entry, so cancel(true)
						// stops the conversion loop early instead of finishing the whole page.
						for(int i = 0; i < pageData.entries.length; i++) {
							if(isCancelled()) {
								Log.e("NetworkManager", "Cancel task.");
								state.status = -1;
								return null;
							}
							
							ProductCatalog.ProductListSummary item = pageData.entries[i].toSummary();
							listResponse.items[i] = item;
						}
						
						// adData is created by whichever of the first two stages finishes first,
						// and each stage fills only its own field, productLists or productDetails.
						if(state.adData == null) {
							state.adData = new ProductCatalog();
						}
						
						state.adData.productLists = listResponse;
						
	                } catch (JSONException e) {
						e.printStackTrace();
	                    state.status = 3;
						return null;
					}
	            }
	            
	            // Checked between stages so a cancel that arrives after the ad request skips the
	            // brand requests.
	            if(this.isCancelled()) {
	            	Log.e("NetworkManager", "Cancel task.");
	            	state.status = -1;
	            	return null;
	            }
	            
	            // 두번째 데이터 요청.
	            if (state.query.brandStart >= 0 && state.query.brandCount > 0) {
	                // Brand Item query
	                String url = String.format("%s?start=%d&count=%d&device_model=%s&device_os=%s",
                        AppConfig.contentBaseUrl + "/Brand/all",
	                        state.query.brandStart, state.query.brandCount, screenType, "android");
	                
	                if(AppConfig.isShowAllStatus()) {
		                url += String.format("&state=%s", "all");
	                } else {
		                url += String.format("&state=%s", "activated");
	                }
                
	                // 브랜드 우선순위 정렬.
	                url += String.format("&order=%s&order_type=%s", "priority", "desc");

	                url += "&" + System.currentTimeMillis();

	                String responseData = httpRequester.request(url, "GET", null);

	                if (responseData == null) {
	                	state.status                     = 2;
	                    return null;
	                }
	                else {
	                	
		                // 응답 데이터 처리.
		                try {
		                    DeviceUtils.logSilently(responseData);

		                    JSONObject jdata = new JSONObject(responseData);

		                    ProductCatalog.ProductDetailPage pageData = new ProductCatalog.ProductDetailPage(jdata);
		                    
		                    ProductCatalog.ProductDetailResponse detailResponse = new ProductCatalog.ProductDetailResponse();
		                    detailResponse.pageRange = pageData.getPageRange();
		                    detailResponse.items = new ProductCatalog.ProductDetail[pageData.entries.length];

							for(int i = 0; i < pageData.entries.length; i++) {
								if(isCancelled()) {
									Log.e("NetworkManager", "Cancel task.");
									state.status = -1;
									return null;
								}
								
								ProductCatalog.ProductDetail item = pageData.entries[i].toDetail();
								detailResponse.items[i] = item;
							}
							
							if(state.adData == null) {
								state.adData = new ProductCatalog();
							}
							
							state.adData.productDetails = detailResponse;
		                	// The brand-item stage marks success here, but the status is set to -2
		                	// again after the brand-list stage, which can still overwrite it with
		                	// an error.
		                	state.status           = -2;
		                    
		                } catch (JSONException e) {
	                        e.printStackTrace();
		                	state.status           = 3;
		                	return null;
		                }
	                }

	            }
	            
	            // 세번째 데이터 요청. (브랜드 목록)
	            if (state.query.brandListStart >= 0 && state.query.brandListCount > 0) {
	                // Brand List query
	            	
	            	String url;
	            	
	            	// The brand list comes from the API server rather than the content server,
	            	// includes account_uuid only when one is known, and names its filter status
	            	// instead of state.
	            	if(AppConfig.accountUuid != null) {
	            		url = String.format(
		                        "%s/brand/list?account_uuid=%s&start=%d&count=%d&order=priority",
		                        AppConfig.apiBaseUrl, AppConfig.accountUuid, state.query.brandListStart, state.query.brandListCount);
	            	} else {
	            		url = String.format(
		                        "%s/brand/list?start=%d&count=%d&order=priority",
		                        AppConfig.apiBaseUrl, state.query.brandListStart, state.query.brandListCount);
	            	}
	                
	            	if(AppConfig.isShowAllStatus()) {
	            		url += String.format("&status=%s", "all");
	            	} else {
	            		url += String.format("&status=%s", "activated");
	            	}
    
	                String responseData = new HttpRequester().request(url, "GET", null);
	                if (responseData == null) {
	                	state.status                     = 2;
	                    return null;
	                }
	                
               		DeviceUtils.logSilently(responseData);
               		state.brands = new BrandPage(responseData);
               		
               		// The category map is built only for the first page (start 0) and only when at
               		// least one brand exists, so later pages leave brandMap null.
               		if(state.query.brandListStart == 0 && state.brands.total > 0) {
               			String strSex = null;
               			String responseCateList = null;
               			
               			state.brandMap = new LinkedHashMap<String, ArrayList<BrandPage.Brand.BrandItem>>();
               			
               			// In single-brand mode categories are limited to
               			// DeviceUtils.singleBrandId; otherwise -1 tells fetchCategoryList to add
               			// no brand filter.
               			int brandId = AppConfig.isSingleBrand() ? DeviceUtils.singleBrandId : -1;
               			
               			// One category request is made per sex keyword, and LinkedHashMap keeps
               			// the keywords in the order of DeviceUtils.sexKeywords; an IOException
               			// from any of them ends the task with status 2.
               			for(int i = 0; i < DeviceUtils.sexKeywords.length; i++) {
               				strSex = DeviceUtils.sexKeywords[i];
               				responseCateList = NetworkTasks.fetchCategoryList(brandId, strSex);
               				state.brandMap.put(strSex, BrandPage.Brand.BrandItem.parseList(responseCateList));
               			}
               		}
	            }

	            // Reached only when every requested stage succeeded.
	            state.status = -2;
	        } catch(IOException e) {
	            e.printStackTrace();
	            state.status                     = 2;
	        } catch(JSONException e) {
	            e.printStackTrace();
	            state.status                     = 3;
	        }

	        return null;        
		}
        
        /**
         * This method shall be called on the UI thread.
         */
        @Override
        protected void onPostExecute(Void param) {
        	
        	int status = state.status; 
        	
        	// On failure the ad and brand data are dropped, but the callback still receives the
        	// state object, including the query.
        	if(status != -2) {
        		state.adData = null;
        		state.brands = null;
        	}
        	
            if (callback != null) {
            	callback.onResult(status, state);
            }
        }
        
        protected void onCancelled(Void param) {
        	if(callback != null) {
				callback.onResult(-1, null);
			}
        }
        
        /**
         * Asks the field requester to cancel first and then cancels the task with interruption
         * unless it has already finished; AsyncTask then reports through onCancelled instead of
         * onPostExecute.
         */
        public void cancelTask() {
            if (httpRequester != null) {
                httpRequester.cancel();
            }
            
            if(this.getStatus() != AsyncTask.Status.FINISHED) {
    			this.cancel(true);
        	}
        }
		
	}
	
	public static ProductItemTask startProductItem(int id, TaskCallback listener) {
		ProductItemTask task = new ProductItemTask(id, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return task;
	}
	
	/**
	 * Looks up one item's purchase URL; doInBackground returns the status and the URL is kept in a
	 * field until onPostExecute.
	 */
	public static class ProductItemTask extends AsyncTask<Void, Void, Integer> {
		private final String tag = "ProductItemTask";
		/**
		 * account_uuid is added only when AppConfig has one. Example: item 42 with no account
		 * gives apiBaseUrl/item/42.
		 */
		private final String urlWithAccount = "%s/item/%s?account_uuid=%s";
		private final String urlFormat = "%s/item/%s";
		private final String resultsKey = "results";
		private final String idKey = "id";
		private final String purchaseUrlKey = "purchase_url";
		
		private final int itemId;
		private String purchaseUrl = null;
		
		private TaskCallback callback = null;
		
		public ProductItemTask(int id, TaskCallback callback) {
			this.itemId = id;
			this.callback = callback;
		}
		
		@Override
		protected void onPreExecute() {
			Log.d(tag, "onPreExecute()+");
			if(callback != null) {
				callback.onStart();
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			Log.d(tag, "doInBackground()+");

			int status = 0;

			HttpRequester httpRequester = new HttpRequester();
			String url;
			String responseData;

			try {
				if (AppConfig.accountUuid != null) {
					url = String.format(urlWithAccount, AppConfig.apiBaseUrl, String.valueOf(itemId), AppConfig.accountUuid);
				} else {
					url = String.format(urlFormat, AppConfig.apiBaseUrl, String.valueOf(itemId));
				}

				responseData = httpRequester.request(url, "GET", null);

				if (responseData != null) {

					DeviceUtils.logSilently(responseData);

					JSONArray jdataArray = new JSONObject(responseData).getJSONArray(resultsKey);
					if(jdataArray != null && jdataArray.length() > 0) {
						JSONObject jdata = jdataArray.getJSONObject(0);
						
						// The reply is accepted only if the first result's id equals the requested
						// id; on a mismatch the status stays 0 and no URL is delivered.
						if(jdata != null && itemId == jdata.getInt(idKey)) {
							purchaseUrl = jdata.getString(purchaseUrlKey);
							status = -2;
						}
					} else {
						// An empty results array counts as bad data (status 3), while a null reply
						// leaves the status at 0.
						status = 3;
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				status = 2;
			} catch (IOException e) {
				e.printStackTrace();
				status = 2;
			} catch (JSONException e) {
				e.printStackTrace();
				status = 3;
			}
			
			return status;
		}
		
		protected void onPostExecute(Integer result) {
			Log.d(tag, "onPostExecute()+");

			int status = 0;
			String url = null;
			
			if(result != null) {
				status = result;
				
				// The purchase URL is passed on only for status -2, so every other status delivers
				// a null String.
				if(status == -2) {
					url = purchaseUrl;
				}
			}
				
			if(callback != null) {
				callback.onResult(status, url);
			}
		}
		
		/**
		 * AsyncTask's onCancelled(Result) delegates to this no-argument version, so the -1 report
		 * still happens.
		 */
		@Override
		protected void onCancelled() {
			Log.e(tag, "onCancelled()+");
			
			if(callback != null) {
				callback.onResult(-1, null);
			}
		}
		
		/**
		 * cancel(true) interrupts the background thread; a task that has already finished is left
		 * alone.
		 */
		public void stopTask() {
			Log.d(tag, "stopTask()+");
			if(this.getStatus() != AsyncTask.Status.FINISHED) {
				this.cancel(true);
			}
		}
	}
	
	public static CheckAvailableClothesRequest startCheckWishList(String[] itemIds, TaskCallback listener) {
		CheckAvailableClothesRequest task = new CheckAvailableClothesRequest(itemIds, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return task;
	}
	
	/**
	 * Posts a list of item ids and reports which of them the server lists as not available, as a
	 * String array.
	 */
	public static class CheckAvailableClothesRequest extends AsyncTask<Void, Void, Integer> {
		private final String tag = "CheckWishListTask";
		private final String chkPath = "/item/chkAvailability";
		private final String itemIdsKey = "item_ids";
		private final String unavailableKey = "not_available_item_ids";
		private final String itemIdKey = "item_id";
		private final String separator = ",";
		
		private String[] itemIds = null;
		private String[] unavailableIds = null;
		private TaskCallback callback = null;

		public CheckAvailableClothesRequest(String[] itemIds, TaskCallback listener) {
			this.itemIds = itemIds;
			this.callback = listener;
		}
		
		@Override
		protected void onPreExecute() {
			Log.d(tag, "onPreExecute()+");
			if(callback != null) {
				callback.onStart();
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			Log.d(tag, "doInBackground()+");

			int status = 0;
			
			// A null or empty id array fails at once with status 1 and sends no request.
			if(itemIds != null && itemIds.length > 0) {
				StringBuilder strBuilder = new StringBuilder();
				
				// Ids are joined with commas, for example {"12","7"} becomes "12,7"; because the
				// separator depends on the builder's length, a leading empty id adds no comma, so
				// {"","5"} becomes "5".
				for(String itemId : itemIds) {
					if(strBuilder.length() > 0) {
						strBuilder.append(separator);
					}
					
					strBuilder.append(itemId);
				}
				
				// The joined ids go out as the single item_ids POST parameter.
				HashMap<String, String> postParams = new HashMap<String, String>();
				postParams.put(itemIdsKey, strBuilder.toString());

				String url;
				String responseData;

				try {
					url = AppConfig.apiBaseUrl + chkPath;

					responseData = new HttpRequester().request(url, "POST", postParams);

					if (responseData != null) {

						DeviceUtils.logSilently(responseData);

						JSONArray jdataArray = new JSONObject(responseData).getJSONArray(unavailableKey);
						// When the server lists no unavailable ids, unavailableIds stays null
						// while the status is still -2, so the callback gets a done status with a
						// null array.
						if(jdataArray != null && jdataArray.length() > 0) {
							
							unavailableIds = new String[jdataArray.length()];
							
							for(int i = 0; i < unavailableIds.length; i++) {
								// Each entry must be an object with an item_id string, otherwise
								// JSONException makes the status 3.
								unavailableIds[i] = jdataArray.getJSONObject(i).getString(itemIdKey);
							}
						}
						
						status = -2;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					status = 2;
				} catch (IOException e) {
					e.printStackTrace();
					status = 2;
				} catch (JSONException e) {
					e.printStackTrace();
					status = 3;
				}
			} else {
				status = 1;
			}

			
			return status;
		}
		
		protected void onPostExecute(Integer result) {
			Log.d(tag, "onPostExecute()+");

			int status = 0;
			String[] idArray = null;
			
			if(result != null) {
				status = result;
				
				if(status == -2) {
					idArray = unavailableIds;
				}
			}
			
			if(callback != null) {
				callback.onResult(status, idArray);
			}
		}
		
		@Override
		protected void onCancelled() {
			Log.e(tag, "onCancelled()+");
			
			if(callback != null) {
				callback.onResult(-1, null);
			}
		}
		
		/**
		 * Same cancellation rule as stopTask in ProductItemTask, though this log line names
		 * stopTask.
		 */
		public void cancelTask() {
			Log.d(tag, "stopTask()+");
			if(this.getStatus() != AsyncTask.Status.FINISHED) {
				this.cancel(true);
			}
		}
		
	}
	
	public static ClothesInfoTask startClothes(ClothesInfoTask.ClothesQuery param, TaskCallback listener) {
		ClothesInfoTask task = new ClothesInfoTask(param, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return task;
	}
	
    /**
     * Fetches one page of clothing items matching a ClothesQuery, optionally together with the
     * banner list, and reports them as a ClothesInfoState.
     */
    public static class ClothesInfoTask extends AsyncTask<Void, Void, Void>
    {
        public class ClothesInfoState
        {
            public int status                       = 0;    // 0 : 초기 -2 : 완료 2 : 네트워크 오류 3 : 응답 data 오류 -1 : 취소
            public ClothesQuery query               = null;
            public ItemPage result    = null;
            public BannerInfoTask.BannerList bannerList			= null;
        }

        /**
         * brandId and cateId default to -2, and both -1 and -2 mean no filter. start and count are
         * sent exactly as given, defaults included. sex and sortType are turned into query values
         * by buildSortQuery.
         */
        public static class ClothesQuery
        {
            public String name                      = null;
            public int                      brandId           = -2;
            public int                      cateId           = -2;
            public int start                        = -1;
            public int count                        = -1;
            public String sex                       = "woman";
            public String kidsFlag                  = Integer.toString(2);
            public int sortType                     = 0;
            public boolean needBanners				= false;
        }

        private TaskCallback callback = null;

        // 결과값
        private ClothesInfoState state = new ClothesInfoState();

        // 전체 의상 목록을 가져오는 요청을 하기 위한 URL 패턴.

        private final String listUrlFormat              = "%s/item/list?";
        
        // 주요 Query 문자열.
        private final String itemStatusFormat           = "item_status=%s";
        private final String cateStatusFormat           = "&item_cate_status=%s";
        private final String saleTypeFormat             = "&sale_type=%s";
        private final String fromFormat                 = "&from=%s";
        private final String familyFlagFormat           = "&include_cate_family_flag=%s";
        private final String unassignedFlagFormat       = "&include_cate_unassigned_flag=%s";

        // 요청 및 응답 파라미터 값.
        private final String activatedValue             = "activated";
        private final String readyActivatedValue        = "ready,activated";
        private final String allStatusValue        		= "ready,activated,disabled";

        // 아이템 검색 키워드.
        private final String itemNameFormat             = "&item_name=%s";
        private final String brandIdFormat          	= "&brand_id=%s";
        private final String cateIdFormat                   = "&item_cate_id=%s";

        // 시작 위치와 페이지 간 아이템 개수.
        private final String startCountFormat           = "&start=%s&count=%s";

        // 성별, 키즈 분류와 정렬 기준.
        private final String sexKidsOrderFormat         = "&item_sex=%s&item_kids=%s&order=%s&order_type=%s";

        // 응답 결과에 포함할 항목.
        private final String showFormat                 = "&show=thumbnail,td_list,categories";

        private final String ascValue                   = "asc";
        private final String descValue                  = "desc";
        private final String priceValue                 = "price";
        private final String registeredDateValue        = "registerd_date";

        /**
         * The query must not be null, because doInBackground reads its fields without checking.
         */
        public ClothesInfoTask(ClothesQuery param, TaskCallback listener) {
        	state.query = param;
            callback = listener;
        }

        @Override
        protected void onPreExecute () {
            Log.d("NetworkManager", "ClothesInfoTask, onPreExecute()+");

        	if (callback != null) {
        		callback.onStart();
        	}
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("NetworkManager", "ClothesInfoTask, doInBackground()+");

            try {
                // 기타 정보를 사용하기 위한 HTTP 조작을 위한 객체.
                HttpRequester httpRequester = new HttpRequester();
                
                // Banners are fetched before the item list. fetchBanners throws JSONException on a
                // null reply, which becomes status 3, and any banner failure skips the item
                // request.
                if(state.query.needBanners) {
	            	state.bannerList = NetworkTasks.BannerInfoTask.fetchBanners();
	            	
                    if(state.bannerList == null) {
                    	state.status = 3;
                    	return null;
                    }
                }
            	
                // isPlusSign records whether a parameter already follows the '?', so the status
                // filter gets a leading '&' only after account_uuid. Example with account "u1" in
                // normal mode:
                // apiBaseUrl/item/list?account_uuid=u1&item_status=activated&item_cate_status=activated.
                StringBuilder urlBuilder = new StringBuilder(String.format(listUrlFormat, AppConfig.apiBaseUrl));
                boolean isPlusSign = false;
                
                if (AppConfig.accountUuid != null) {
                    urlBuilder.append(String.format("account_uuid=%s", AppConfig.accountUuid));
                    isPlusSign = true;
                }

                // Show-all mode asks for items and categories in the ready, activated and disabled
                // states; otherwise only activated ones.
                if(AppConfig.isShowAllStatus()) {
					if(isPlusSign) {
						urlBuilder.append("&");
					}
					
					urlBuilder.append(String.format(itemStatusFormat, allStatusValue));
					urlBuilder.append(String.format(cateStatusFormat, allStatusValue));
                } else {
					if(isPlusSign) {
						urlBuilder.append("&");
					}
					
					urlBuilder.append(String.format(itemStatusFormat, activatedValue));
					urlBuilder.append(String.format(cateStatusFormat, activatedValue));
                }
            	
				// A name search is URL-encoded as UTF-8 and ignores the category. The brand is
				// added only in single-brand mode, and then even when it is -1 or -2.
				if(state.query.name != null) {
					urlBuilder.append(String.format(itemNameFormat, URLEncoder.encode(state.query.name, "UTF-8")));
					
					if(AppConfig.isSingleBrand()) {
						urlBuilder.append(String.format(brandIdFormat, String.valueOf(state.query.brandId)));
					}
				} else {
					// Without a name, the brand and category filters are each added only when set
					// to a real id.
					if(state.query.brandId != -1 && state.query.brandId != -2) {
						urlBuilder.append(String.format(brandIdFormat, String.valueOf(state.query.brandId)));
					}

					if(state.query.cateId != -1 && state.query.cateId != -2) {
						urlBuilder.append(String.format(cateIdFormat, String.valueOf(state.query.cateId)));
					}
				}
				
				urlBuilder.append(buildSortQuery(state.query.sex, state.query.sortType));

                // start and count are formatted with %s, so -1 defaults go out as
                // start=-1&count=-1.
                urlBuilder.append(String.format(startCountFormat,
                    state.query.start, state.query.count));

                urlBuilder.append(showFormat);

                String url = urlBuilder.toString();

                String responseData = httpRequester.request(url, "GET", null);

                // A null reply leaves the status at 0; any banners already fetched are then
                // cleared in onPostExecute.
                if (responseData != null) {
                    DeviceUtils.logSilently(responseData);                    
                    JSONObject jdata = new JSONObject(responseData);
                    state.result = new ItemPage(jdata);
                    state.status = -2;
                }
            } catch(IllegalArgumentException e) {
            	state.status                     = 2;
            	e.printStackTrace();
            } catch (IOException e) {
            	state.status                     = 2;
				e.printStackTrace();
			} catch (JSONException e) {
                state.status                     = 3;
				e.printStackTrace();
			}

            return null;
        }

        /**
         * This method shall be called on the UI thread.
         */
        @Override
        protected void onPostExecute(Void param) {
            Log.d("NetworkManager", "ClothesInfoTask, onPostExecute()+");


            int status = state.status; 
        	
        	// Unless the request succeeded, both the item page and the banners are dropped so
        	// partial results never reach the callback.
        	if(status != -2) {
        		state.result = null; 
		        state.bannerList = null;
        	}

        	if(callback != null) {
        		callback.onResult(status, state);
        	}
        }

        @Override
        protected void onCancelled() {
            Log.e("NetworkManager", "ClothesInfoTask, onCancelled()+");

        	if (callback != null) {
        		callback.onResult(-1, null);
        	}

        }
        
        /**
         * cancel(true) interrupts the background thread; the callback then gets -1 through
         * onCancelled.
         */
        public void stopTask() {
            Log.d("NetworkManager", "ClothesInfoTask, stopTask()+");
            if(this.getStatus() != AsyncTask.Status.FINISHED) {
            	this.cancel(true);
        	}
            
        }
        
    	/**
    	 * Maps sortType to order values: 1 is price descending, 2 is price ascending, anything
    	 * else is registration date descending. sex "man" gives man/0, "girl" gives woman/1, "boy"
    	 * gives man/1, and any other value or null gives woman/0. Example: ("boy", 2) returns
    	 * &item_sex=man&item_kids=1&order=price&order_type=asc.
    	 */
    	private String buildSortQuery(String sex, int sortType) {
            String orderType;
            String order;

    		switch (sortType) {
    			case 1:
    				orderType = descValue;
    				order = priceValue;
    				break;
    			case 2:
    				orderType = ascValue;
    				order = priceValue;
    				break;
    			default:
    				orderType = descValue;
    				order = registeredDateValue;
    				break;
    		}

    		String itemSex = null;
    		String itemKids = null;
            
            if (sex != null) {
            	if(sex.equals("man")) {
            		itemSex = "man";
            		itemKids = "0";
            	} else if(sex.equals("girl")) {
            		itemSex = "woman";
            		itemKids = "1";
            	} else if(sex.equals("boy")) {
            		itemSex = "man";
            		itemKids = "1";
            	} else {
            		itemSex = "woman";
            		itemKids = "0";
            	}
            } else {
            	itemSex = "woman";
        		itemKids = "0";
            }

            return String.format(sexKidsOrderFormat, itemSex, itemKids, order, orderType);
    	}
    }

	/**
	 * Requests the advertising banner list. fetchBanners offers the same request as a blocking
	 * static call for code already running in the background.
	 */
	public static class BannerInfoTask extends AsyncTask<Void, Void, Void> {
				
	    public class BannerInfoResult {
	        public int status                = 0;
	        public BannerList banners        = null;
	    }
	    
	    /**
	     * Each banner needs image, type and data strings; a missing key throws JSONException from
	     * the constructor.
	     */
	    public static class BannerItem {
	    	private final String imageKey = "image";
	    	private final String typeKey = "type";
	    	private final String dataKey = "data";
	    	
	    	public final String image;
	    	public final String type;
	    	public final String data;
	    	
	    	public BannerItem(JSONObject jobj) throws JSONException {
	    		if(jobj == null) {
	        		throw new JSONException("ERROR :: Wrong response data, param is null");
	        	}
	    		image = jobj.getString(imageKey);
	    		type = jobj.getString(typeKey);
	    		data = jobj.getString(dataKey);
	    	}
	    }
	    
	    public static class BannerList {
	    	private final String datasKey = "datas";
	    	private final String advListKey = "adv_list";
	    	private final String itemKey = "item";
	    	
	    	public final BannerItem[] result;
	    	
	    	/**
	    	 * Expects a reply shaped like {"datas":{"adv_list":{"item":[ ... ]}}}. Each level is
	    	 * checked with has() so a missing key produces a specific JSONException message, and
	    	 * every array element becomes one BannerItem in array order.
	    	 */
	    	public BannerList(String response) throws JSONException {
	    		if(response == null) {
	        		throw new JSONException("ERROR :: Wrong response data, param is null");
	        	}
	    		
	    		JSONObject jdata = new JSONObject(response);
	    		
	    		if(!jdata.has(datasKey)) {
	        		throw new JSONException("ERROR :: Wrong response data, not found datas");
	    		}
	    		
	    		jdata = jdata.getJSONObject(datasKey);
	    		
	    		if(!jdata.has(advListKey)) {
	        		throw new JSONException("ERROR :: Wrong response data, not found datas");
	    		}

	    		jdata = jdata.getJSONObject(advListKey);
	    		
	    		if(!jdata.has(itemKey)) {
	        		throw new JSONException("ERROR :: Wrong response data, not found item");
	    		}
	    		
	    		JSONArray jitems = jdata.getJSONArray(itemKey);
	    		
    			// An empty item array yields a zero-length result array, not null.
    			result = new BannerItem[jitems.length()];
    			
    			for(int i = 0; i < result.length; i++) {
	    			result[i] = new BannerItem(jitems.getJSONObject(i));
    			}
	    	}
	    }
	    
        private BannerInfoResult result = new BannerInfoResult();
        private TaskCallback    callback;

        @Override
        protected void onPreExecute () {
            Log.d("BannerInfoTask", "onPreExecute()+");
            
        	if (callback != null) {
        		callback.onStart();
        	}
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("BannerInfoTask", "doInBackground()+");

            try
            {
            	String url = String.format("%s/mobile/adv_list", AppConfig.apiBaseUrl);
            	String responseData = new HttpRequester().request(url, "GET", null);
            	
                // Here a null reply is reported as bad data (status 3) rather than leaving the
                // status at 0.
                if (responseData != null) {
                    DeviceUtils.logSilently(responseData);
                    result.banners = new BannerList(responseData);
            	    result.status = -2;
                } else {
                	result.status = 3;
                }
            } catch(IllegalArgumentException e) {
                result.status = 2;
    			e.printStackTrace();
            } catch(IOException e) {
            	result.status = 2;
    			e.printStackTrace();
            } catch(JSONException e) {
            	result.status = 3;
    			e.printStackTrace();
			}

            return null;
        }
        
        /**
         * This method shall be called on the UI thread.
         */
        @Override
        protected void onPostExecute(Void param) {
            Log.d("BannerInfoTask", "onPostExecute()+");
        	// A fresh result object carries the status, and the banners only on success; the field
        	// is then set to null because the task cannot be run again.
        	BannerInfoResult tempResult = new BannerInfoResult(); 
        	
            tempResult.status = result.status;
        	
        	// 완료된 경우만 배너 목록을 전달한다.
        	if(tempResult.status == -2) {
                tempResult.banners = result.banners;
        	}
        	
            result = null;
        	
        	if(callback != null) {
        		callback.onResult(tempResult.status, tempResult);
        	}
        }

        @Override
        protected void onCancelled() {
            Log.e("BannerInfoTask", "onCancelled()+");

            // The result field is released on cancel as well, before the -1 report.
            result = null;
            
        	if (callback != null) {
        		callback.onResult(-1, null);
        	}
        }
        
        /**
         * 현재 사용중인 광고 배너 목록을 요청한다.
         */
        public static BannerList fetchBanners() throws IOException, JSONException {
            // Runs on the calling thread, so it must not be called from the UI thread. A null
            // reply is turned into JSONException so callers handle it like a parse failure.
            String url = String.format("%s/mobile/adv_list", AppConfig.apiBaseUrl);
        	String responseData = new HttpRequester().request(url, "GET", null);
        	
        	if(responseData == null) {
        		throw new JSONException("ERROR :: Wrong response data.");
        	} else {
                DeviceUtils.logSilently(responseData);
                return new BannerList(responseData);
        	}
        }
    }
    
	/**
     * 카테고리 리스트를 요청합니다.
     * 
     * @param brandId 브랜드 ID. -1 또는 -2이면 브랜드 조건을 붙이지 않습니다.
     * @param sex 성별, 키즈 구분 ("man", "girl", "boy", 그 외는 woman)
     * @return 응답 문자열
     */
    public static String fetchCategoryList(int brandId, String sex)
    		throws IOException {
    	// Example: no account, brandId 5, sex "girl", normal mode gives
    	// apiBaseUrl/category/list?brand_id=5&sex=woman&kids_yn=1&status=activated. With brandId
    	// -1 and no account the query starts directly with sex=, without a leading '&'.
    	StringBuilder urlBuilder = null;
    	String url = null;
    	boolean isPlusSign = false;
    	String userUuid = AppConfig.accountUuid;
		// These defaults, woman and 0, are what a null sex produces, since the mapping below is
		// skipped.
		String strSex = "woman";
		int strKids = 0;

		urlBuilder = new StringBuilder(String.format("%s/category/list?", AppConfig.apiBaseUrl));

		if (userUuid != null) {					        
			urlBuilder.append(String.format("account_uuid=%s", userUuid));
			isPlusSign = true;
		}

		// brandId가 -1, -2 가 아닐 경우만 query 값을 추가한다.
		if(brandId != -1 && brandId != -2) {
			// isPlusSign is set after the brand parameter so the sex parameter that always follows
			// gets its separator.
			if(isPlusSign) urlBuilder.append("&");
			isPlusSign = true;

			urlBuilder.append(String.format("brand_id=%d", brandId));
		}
		
		// 성별은 필수이므로 앞선 파라미터가 있으면 구분자를 붙인다.
		if(isPlusSign) urlBuilder.append("&");

		// Uses the same mapping as ClothesInfoTask.buildSortQuery, but the kid flag goes out as
		// kids_yn rather than item_kids.
		if (sex != null) {
			if(sex.equals("man")) {
				strSex = "man";
				strKids = 0;
			} else if(sex.equals("girl")) {
				strSex = "woman";
				strKids = 1;
			} else if(sex.equals("boy")) {
				strSex = "man";
				strKids = 1;
			} else {
				strSex = "woman";
				strKids = 0;
			}
		}
		
		urlBuilder.append(String
			.format("sex=%s", strSex));

		urlBuilder.append(String.format("&"));

		urlBuilder.append(String
			.format("kids_yn=%s", strKids));

		// Category status uses the value all in show-all mode and activated otherwise.
		if (AppConfig.isShowAllStatus()) {
			urlBuilder.append(String
				.format("&status=%s", "all"));
		} else {
			urlBuilder.append(String
				.format("&status=%s", "activated"));
		}

       	HttpRequester httpRequester = new HttpRequester();
		url = urlBuilder.toString();
		// Returns the raw reply, which may be null; the caller does the parsing, and an
		// IOException passes straight through to it.
		return httpRequester.request(url, "GET", null);
    }
}
