/*
 * Shows the home screen: a pull-to-refresh list of resizable brand rows, framed by a banner pager
 * header and a footer, with a radio-button page indicator. Custom touch handling replaces the
 * list's own scrolling. `initTouch` records the gesture's start row and drag bounds, `trackMotion`
 * scrolls by finger movement while growing the next row, and on release `smoothScrollToPosition`
 * animates frame by frame so one row settles at the top. The gesture fields `dragOffset`,
 * `currentPosition`, `touchPosition`, `minOffset`, `maxOffset` and `isAutoScrolling` are shared by
 * all three. Tapping an expanded row opens its brand, first fetching brand data in a
 * `BrandLoadTask` when the adapter has none cached. `showItems` must follow `onCreateView`,
 * because it uses the list and layouts built there.
 */
package net.torlelix.fitnshop.home;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fitnshop.fixou.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import net.torlelix.fitnshop.CustomResizeView;
import net.torlelix.fitnshop.CustomResizeViewAdapter;
import net.torlelix.fitnshop.DeviceUtils;
import net.torlelix.fitnshop.FitNShopMainActivity;
import net.torlelix.fitnshop.analytics.LogSender;
import net.torlelix.fitnshop.analytics.NetworkTasks;
import net.torlelix.fitnshop.analytics.ProductCatalog;
import net.torlelix.fitnshop.analytics.BrandPage.Brand;
import net.torlelix.fitnshop.cache.ImageLoader2;
import net.torlelix.fitnshop.dialog.ConfirmDialog;
import net.torlelix.fitnshop.dialog.LoadingDialog;

import org.json.JSONException;

@SuppressWarnings("deprecation")
public class HomeFragment extends BaseFragment implements View.OnClickListener {
	public static final String TAG = HomeFragment.class.getSimpleName();

	private MainListView listView;
	private CustomResizeViewAdapter listAdapter;
	private ImageView menuButton, fitButton;
	private TextView wishlistCount;
	private Button refreshButton;
	private RelativeLayout bottomLayout;
	private ImageView footerLogo;
	private LinearLayout disconnectLayout;

	/**
	 * Obtained when a drag starts in either touch path and recycled on up or cancel, or in
	 * `onDestroy`, so at most one tracker exists at a time.
	 */
	private VelocityTracker velocityTracker;

	/**
	 * Fling threshold compared with velocities from `computeCurrentVelocity(1)`, so the unit is
	 * pixels per millisecond; 2.0 means 2000 px/s.
	 */
	private final float velocityLimit = 2.0f;

	private View currentView;
	/**
	 * Row that the current drag or snap treats as the one at the top; `trackMotion` moves it as
	 * rows pass the top edge.
	 */
	private int currentPosition;
	/**
	 * Row at the top when the gesture began: the first visible row, or the next one if the first
	 * is scrolled entirely above the list.
	 */
	private int touchPosition;
	/**
	 * `currentBottom` is the bottom edge of the `touchPosition` row at gesture start; `minOffset`
	 * and `maxOffset` bound `dragOffset` so a drag cannot pass the header row or the last brand
	 * row.
	 */
	private int currentBottom, minOffset, maxOffset;
	/**
	 * Pixels scrolled during this gesture; positive when the finger moves up and the content
	 * follows it up.
	 */
	private float dragOffset = 0f;
	private float lastTouchY = 0f;
	private boolean isDragging = false;
	private boolean isAutoScrolling = false;
	/**
	 * Pixels already scrolled by the frames of the running `smoothScrollToPosition`, read by each
	 * later frame to find which row is passing the top.
	 */
	private int scrollOffset = 0;
	/**
	 * One frame at 60 frames per second (1000/60 ms); used both to count frames and to space them.
	 */
	private final float frameDelay = 16.666666f;
	private View footerView;

	private ViewPager headerPager;
	private RadioGroup pageIndicator;
	private HomePagerAdapter pagerAdapter;
	
	private BrandLoadTask brandLoadTask;
	
	private LoadingDialog loadingDialog;
	
	private SwipeRefreshLayout swipeRefresh;
	private View headerView;
	
	/**
	 * True while the slide transition from `onCreateAnimator` runs; item clicks are ignored
	 * meanwhile.
	 */
	private boolean isAnimating = false;

	/**
	 * Image loader passed in by the one-argument constructor; the no-argument constructor leaves
	 * it null.
	 */
	private ImageLoader2 homeData;
	
	public HomeFragment() {
		super();
	}

	public HomeFragment( ImageLoader2 homeData ) {
		super();
		
		this.homeData = homeData;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		Log.i( TAG, "onCreateView()+, savedInstanceState : " + savedInstanceState );
		
		// `rootView` is kept on the fragment, so the views and listeners are built only on the
		// first call and reused when the view is created again.
		if( rootView == null ) {
			rootView = inflater.inflate(R.layout.fragment_home, container, false);
			
			// Init action bar.
			ImageView actionBarLogo = (ImageView) rootView.findViewById( R.id.action_logo );
			menuButton = (ImageView) rootView.findViewById( R.id.action_btn_menu );
			fitButton = (ImageView) rootView.findViewById( R.id.action_btn_fit );
			wishlistCount = (TextView) rootView.findViewById( R.id.action_btn_wishlist_count );
			rootView.findViewById( R.id.action_btn_search ).setVisibility( View.GONE );
			rootView.findViewById( R.id.action_title ).setVisibility( View.GONE );
			rootView.findViewById( R.id.container_actionbar ).setBackgroundResource( R.drawable.actionbar_gradation );
			
			actionBarLogo.setOnClickListener( this );
			menuButton.setOnClickListener( this );
			fitButton.setOnClickListener( this );
			wishlistCount.setOnClickListener( this );
			
			bottomLayout = (RelativeLayout) rootView.findViewById( R.id.main_bottom_layout );
			footerLogo = (ImageView) rootView.findViewById( R.id.footer_logo );

			swipeRefresh = (SwipeRefreshLayout) rootView.findViewById( R.id.listview_layout );
			swipeRefresh.setColorSchemeResources( R.color.refresh_color_scheme );
			swipeRefresh.setProgressBackgroundColor( R.color.refresh_progress_background_color );
			
			// The list is created in code, given the refresh layout's own layout params and added
			// as its child, so pull-to-refresh wraps it.
			listView = new MainListView( this.getActivity().getApplicationContext() );
			listView.setLayoutParams( swipeRefresh.getLayoutParams() );
			listView.setDividerHeight( 0 );
			listView.setSelector( android.R.color.transparent );
			listView.setHorizontalScrollBarEnabled( false );
			listView.setVerticalScrollBarEnabled( false );
			listView.setSmoothScrollbarEnabled( true );
			
			swipeRefresh.addView( listView );
			swipeRefresh.setEnabled( true );
			
			// Rows are cleared at once. With a network, the activity is asked for the brand list
			// again with `true`; without one, the spinner stops and the disconnect layout replaces
			// the list.
			swipeRefresh.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					if( listAdapter != null ) {
						listAdapter.clear();
						listAdapter.notifyDataSetChanged();
					}
					
					// Check network
					if( DeviceUtils.isNetworkConnected( HomeFragment.this.getActivity() ) ) {
						if( HomeFragment.this.getActivity() instanceof FitNShopMainActivity ) {
							((FitNShopMainActivity) HomeFragment.this.getActivity()).requestBrandList(true);
						}
					} else {
						swipeRefresh.setRefreshing( false );
						setDisconnectedState( true );
					}
				}
			});
			
			// Init disconnect layout.
			disconnectLayout = (LinearLayout) rootView.findViewById( R.id.layout_disconnect );
			refreshButton = (Button) rootView.findViewById( R.id.btn_disconnect_refresh );
			refreshButton.setOnClickListener( this );
			
			// The badge text is filled only once the count view exists, which is why this comes
			// after the action bar lookups.
			updateWishlistCount();
		}

		return rootView;
	}

	@Override
	public void onClick( View v ) {
		switch( v.getId() ) {
		case R.id.action_btn_menu : {
			if( this.getActivity() instanceof FitNShopMainActivity ) {
				((FitNShopMainActivity) this.getActivity()).openMenu();
			}
			break;
		}
			
		case R.id.action_logo: {
			// Collapse all items and move back to the header.
			if( listView != null && listView.getVisibility() == View.VISIBLE && listView.getCount() > 0 ) {
				for( int i = 1; i < listView.getCount(); i++ ) {
					View item = this.getChildAtPosition( i );
					if( item != null && (item instanceof CustomResizeView) ) {
						((CustomResizeView) item).setProgress( 0f );
					}
				}
				listAdapter.setCenterPosition( 0 );
				listView.setSelection( 0 );
			}
			break;
		}
			
		case R.id.action_btn_fit:
		// Both the fit button and the wishlist badge open fitting mode on the wishlist.
		case R.id.action_btn_wishlist_count: {
			if( this.getActivity() instanceof FitNShopMainActivity ) {
				((FitNShopMainActivity) this.getActivity()).startFittingMode("wishlist", null, TAG);
				LogSender.sendLogAsync( "FITBTN_CLI", "" );
			}
			break;
		}

		case R.id.btn_disconnect_refresh: {
			// check network
			if( DeviceUtils.isNetworkConnected( this.getActivity() ) ) {
				setDisconnectedState(false);
				
				if( listAdapter == null ) {
					// get new data
					if( this.getActivity() instanceof FitNShopMainActivity ) {
						((FitNShopMainActivity)this.getActivity()).requestBrandList(false);
					}
				} else {
					if( this.getActivity() instanceof FitNShopMainActivity ) {
						((FitNShopMainActivity)this.getActivity()).requestBrandList(true);
					}
				}
			}
			break;
		}
		}
	}

	@Override
	public void onHiddenChanged( boolean hidden ) {
		Log.i( TAG, "onHiddenChanged()+ " + hidden );
		
		// A non-null badge means the view exists, so the menu and badge are refreshed each time
		// the fragment is shown again.
		if( hidden == false ) {
			// Refresh main menu.
			if( wishlistCount != null ) {
				if( this.getActivity() instanceof FitNShopMainActivity ) {
					((FitNShopMainActivity) this.getActivity()).refreshMainMenu();
					updateWishlistCount();
				}
			}	
		}
		super.onHiddenChanged( hidden );
	}

	@Override
	public Animator onCreateAnimator( int transit, boolean enter, int nextAnim ) {
		Log.e( TAG, "onCreateAnimator()+ enter : " + enter + ", state : " + displayMode );
		
		Animator anim = null;
		// A non-zero `displayMode` (set to 2 before `showBrandItems`) picks a slide animator for
		// exactly one transition, then is reset to 0. The listener clears `isAnimating` on end or
		// cancel and removes itself, so it fires once.
		if( displayMode == 0 ) {
			anim = super.onCreateAnimator( transit, enter, nextAnim );
		} else {
			anim = createSlideAnimator( displayMode );
			displayMode = 0;
			if( anim != null ) {
				anim.addListener( new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart( Animator animation ) {
					}
					
					@Override
					public void onAnimationRepeat( Animator animation ) {
					}
					
					@Override
					public void onAnimationEnd( Animator animation ) {
						animation.removeListener( this );
						isAnimating = false;
					}
					
					@Override
					public void onAnimationCancel( Animator animation ) {
						animation.removeListener( this );
						isAnimating = false;
					}
				});
			}
			isAnimating = true;
		}
		return anim;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i( TAG, "onResume()+" );
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i( TAG, "onPause()+" );
		
		// A pending brand load is cancelled so its dialog is dismissed and its result is never
		// shown on a paused fragment.
		if( brandLoadTask != null ) {
			brandLoadTask.cancelLoading();
			brandLoadTask = null;
		}
		
		// Remember the centered item position.
		if( listAdapter != null ) {
			int headPos = listView.getFirstVisiblePosition();
			View view = listView.getChildAt( 0 );
			if( view != null ) {
				if( view.getBottom() <= 0 ) {
					headPos += 1;
				}
			}
			listAdapter.setCenterPosition( headPos );
		}
	}
	
	@Override
	public void onDestroy() {
		// Listeners are detached and references dropped so the destroyed views, adapters and
		// tracker can be released. The order matters: the list's adapter is unset before the
		// adapter is cleared.
		if( loadingDialog != null ) {
			if( loadingDialog.isShowing() ) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
		}
		
		if( menuButton != null ) {
			menuButton.setOnClickListener( null );
			menuButton = null;
		}
		
		if( fitButton != null ) {
			fitButton.setOnClickListener( null );
			fitButton = null;
		}
		
		if( wishlistCount != null ) {
			wishlistCount.setOnClickListener( null );
			wishlistCount = null;
		}
		
		bottomLayout = null;
		footerLogo = null;
		
		if( refreshButton != null ) {
			refreshButton.setOnClickListener( null );
			refreshButton = null;
		}
		
		disconnectLayout = null;
		
		if( listView != null ) {
			listView.setOnTouchListener( null );
			listView.setAdapter( null );
			listView = null;
		}
		
		if( listAdapter != null ) {
			listAdapter.clear();
			listAdapter = null;
		}
		
		if( pagerAdapter != null ) {
			pagerAdapter.releaseImages();
			pagerAdapter = null;
		}
		
		if( headerPager != null ) {
			headerPager.setAdapter( null );
			headerPager.setOnTouchListener( null );
			headerPager.setOnPageChangeListener( null );
			headerPager = null;
		}
		
		if( swipeRefresh != null ) {
			swipeRefresh.setOnRefreshListener( null );
			swipeRefresh = null;
		}
		
		if( velocityTracker != null ) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		
		if( pageIndicator != null ) {
			pageIndicator.removeAllViews();
			pageIndicator = null;
		}
		
		currentView = null;
		headerView = null;
		
		if( footerView != null ) {
			((RelativeLayout) footerView).removeAllViews();
			footerView = null;
		}
		
		homeData = null;
		
		super.onDestroy();
	}
	
	@Override
	public String getFragmentTag() {
		return TAG;
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onEnter() {
		updateWishlistCount();
		refreshBannerImages();
	}

	@Override
	public void onExit() {
		// Leaving the screen shows the disconnect layout and hides the list and bottom bar.
		setDisconnectedState( true );
	}
	
	/**
	 * Makes the list and the disconnect layout mutually exclusive. Visibility is set only when it
	 * differs, and null checks let this run before `onCreateView` or after `onDestroy`.
	 */
	private void setDisconnectedState( boolean isDisconnected ) {
		if( isDisconnected ) {
			if( bottomLayout != null && bottomLayout.getVisibility() != View.GONE ) {
				bottomLayout.setVisibility( View.GONE );
			}
			if( swipeRefresh != null && swipeRefresh.getVisibility() != View.GONE ) {
				swipeRefresh.setVisibility( View.GONE );
			}
			if( disconnectLayout != null && disconnectLayout.getVisibility() != View.VISIBLE ) {
				disconnectLayout.setVisibility( View.VISIBLE );
			}
		} else {
			if( bottomLayout != null && bottomLayout.getVisibility() != View.VISIBLE ) {
				bottomLayout.setVisibility( View.VISIBLE );
			}
			if( swipeRefresh != null && swipeRefresh.getVisibility() != View.VISIBLE ) {
				swipeRefresh.setVisibility( View.VISIBLE );
			}
			if( disconnectLayout != null && disconnectLayout.getVisibility() != View.GONE ) {
				disconnectLayout.setVisibility( View.GONE );
			}
		}
	}
	
	/**
	 * A null catalog leaves the current screen untouched. Otherwise the list is built immediately
	 * rather than after layout.
	 */
	public void showItems(final ProductCatalog catalog) {
		// Check catalog data
		if( catalog == null ) {
			return;
		}
			
		showItemsAfterLayout( catalog, false );
	}
		
	private void showItemsAfterLayout( final ProductCatalog catalog, boolean afterLayout ) {
		// The deferred path waits for the next global layout, so `listView.getHeight()` is known
		// when the footer is sized. The listener removes itself, so the list is built only once.
		if( afterLayout == true ) {
			listView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					listView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
					buildListView( catalog );
					setDisconnectedState(false);
				}
			});
		} else {
			buildListView( catalog );
			setDisconnectedState(false);
		}
	}
		
	/**
	 * Rebuilds everything from the catalog. The adapter rows are, in order: header, brand rows,
	 * footer. This is why `getCount() - 2` is the last brand row throughout the touch code.
	 */
	private void buildListView( final ProductCatalog catalog ) {
		Log.d( TAG, "AddItemInfoData()+" );
		
		if( listAdapter != null ) {
			listAdapter.clear();
			listAdapter = null;
		}
			
		if( swipeRefresh != null ) {
			swipeRefresh.setRefreshing( false );
		}
			
		setDisconnectedState( false );
		listAdapter = new CustomResizeViewAdapter( this.getActivity(), HomeFragment.this.homeData );
		// The row position comes from the view's `Integer` tag. An expanded row opens its brand; a
		// collapsed row is first scrolled to the top over 300 ms.
		listAdapter.setItemClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				if( isAnimating == true ) {
					Log.d( TAG, "Animation work." );
					return;
				}
			
				if( view != null && view instanceof CustomResizeView ) {
					CustomResizeView item = (CustomResizeView) view;
					int position = (Integer) item.getTag();
					if( item.isExpanded() ) {
						if( HomeFragment.this.getActivity() instanceof FitNShopMainActivity ) {
							// Check exist running loading task.
							if( brandLoadTask != null && brandLoadTask.getStatus() != AsyncTask.Status.FINISHED ) {
								Log.e( TAG, "Task running." );
								return;
							}
		
							LogSender.sendLogAsync( "BANNER_CLI_CNT", "" );
							
							FitNShopMainActivity mainActivity = (FitNShopMainActivity) HomeFragment.this.getActivity();
							// A brand cached by an earlier `BrandLoadTask` (via `setItemCallback`)
							// opens immediately; otherwise it is fetched first.
							Brand brand = listAdapter.getItemCallback( position );
							if( brand == null ) {
								// load brand items.
								loadBrand( mainActivity, position );
							} else {
								displayMode = 2;
								if( mainActivity.showBrandItems( brand ) ) {
									LogSender.sendLogAsync( "BANNER_CLI_PRDVIEW_DONE", "" );
								}
							}
						}
					} else {
						smoothScrollToPosition( position, 300 );
					}
				}
			}
		});
			
		// Banner URLs come from the product list thumbnails. The loop runs `getCount()` times, not
		// over the array length. `imageCount` ends equal to the number of URLs and sets how many
		// indicator buttons are made.
		ProductCatalog.ProductListSummary[] productSummaries = null;
		ProductCatalog.ProductListResponse listResponse = catalog.getProductLists();
		ArrayList<String> imageUrls = null;
		int imageCount = 0;
		if( listResponse != null && (productSummaries = listResponse.getItems()) != null ) {
			imageUrls = new ArrayList<String>();
			int summariesCount = listResponse.getCount();
			for( int i = 0; i < summariesCount; i++, imageCount++ ) {
				imageUrls.add( productSummaries[i].getThumbnail().getUrl() );
			}
		}
			
		// The banner pager takes the first thumbnail's height; it stays 0 when there are no
		// summaries.
		int contentHeight = 0;
		if( productSummaries != null && productSummaries.length > 0 ) {
			contentHeight = productSummaries[0].getThumbnail().getHeight();
		}
	
		headerView = this.getActivity().getLayoutInflater().inflate( R.layout.list_header, null );
		headerView.setBackgroundColor( this.getResources().getColor( R.color.default_background_color_1 ) );
		headerPager = (ViewPager) headerView.findViewById( R.id.viewPager );
		ViewGroup.LayoutParams params = headerPager.getLayoutParams();
		params.height = contentHeight;
		headerPager.setLayoutParams( params );
			
		pagerAdapter = new HomePagerAdapter();
		pagerAdapter.setImageUrls( imageUrls );
		headerPager.setAdapter( pagerAdapter );
	
		// While a finger is down on the banner, the list and its parents are told not to
		// intercept, so horizontal swipes reach the pager. Returning false lets the pager still
		// handle the event.
		headerPager.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					listView.requestDisallowInterceptTouchEvent( true );
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					listView.requestDisallowInterceptTouchEvent( false );
					break;
				default:
					break;
				}
				return false;
			}
		});
	
		headerPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected( int arg0 ) {
				selectPage( arg0 );
			}

			@Override
			public void onPageScrolled( int arg0, float arg1, int arg2 ) {
			}

			@Override
			public void onPageScrollStateChanged( int arg0 ) {
			}
		});
			
		// Page indicator
		pageIndicator = (RadioGroup) headerView.findViewById( R.id.radio_group_page_count );
		Resources res = this.getResources();
		int child_width = res.getDimensionPixelSize( R.dimen.radio_ad_size );
		int child_height = res.getDimensionPixelSize( R.dimen.radio_ad_size );
		int child_marginLeft = res.getDimensionPixelSize( R.dimen.radio_ad_margin_left );
		int child_marginRight = res.getDimensionPixelSize( R.dimen.radio_ad_margin_right );
		final RadioGroup.LayoutParams radioBtnParam = new RadioGroup.LayoutParams( child_width, child_height );
		radioBtnParam.leftMargin = child_marginLeft;
		radioBtnParam.rightMargin = child_marginRight;
		// One non-clickable radio button per banner, with id equal to its index, so `selectPage`
		// can check it by position.
		for( int i = 0; i < imageCount; i++ ) {
			RadioButton button = new RadioButton( this.getActivity() );
			button.setBackgroundResource( R.drawable.radio_ad );
			button.setButtonDrawable( null );
			button.setClickable( false );
			button.setFocusable( false );
			button.setId( i );
	
			pageIndicator.addView( button, radioBtnParam );
		}
		selectPage(0);
	
		/*************************************************************************
		 * Construct list view.
		 */
		int listWidth = (int) this.getResources().getDimension( R.dimen.item_width );
		int listHeight = (int) this.getResources().getDimension( R.dimen.item_expanded_height );
		int btnWidth = (int) this.getResources().getDimension( R.dimen.logo_width );
		int btnHeight = (int) this.getResources().getDimension( R.dimen.logo_height );
		int minHeight = (int) this.getResources().getDimension( R.dimen.item_expanded_height );
		int maxHeight = (int) this.getResources().getDimension( R.dimen.item_folded_height );
	
		// Header row. Type -2 marks header and footer rows; `BrandLoadTask` rejects this type as a
		// brand, so these rows never open a brand.
		listAdapter.addItem( -2, null, null, listWidth, listHeight,
				null, 0, 0, contentHeight, contentHeight, 0f, true, "Header", null, -1, -1);
		
		ProductCatalog.ProductDetailResponse detailResponse = catalog.getProductDetails();
		if( detailResponse != null ) {
			ProductCatalog.ProductDetail[] details = detailResponse.getItems();
			if( details != null ) {
				int detailsCount = detailResponse.getCount();
				for( int i = 0; i < detailsCount; i++ ) {
					// Check the listed brands.
					String status = details[i].getStatus();
					// Brands with status "deleted" get no row; all others become one row each, in
					// catalog order.
					if( status != null && status.equals( "deleted" ) ) {
						// Skip deleted brand.
						Log.d( TAG, details[i].getTitle() + " Brand skip" );
						continue;
					} else {
						// Adding new brand.
						int viewId = details[i].getId();
						String title = details[i].getTitle();
						String imageUrl = details[i].getImage().getUrl();
						int width = details[i].getImage().getWidth();
						int height = details[i].getImage().getHeight();
						String logoUrl = details[i].getLogo().getUrl();
						int logoWidth = details[i].getLogo().getWidth();
						int logoHeight = details[i].getLogo().getHeight();
						int maxHeightTemp = details[i].getImage().getMaxHeight();
						int minHeightTemp = details[i].getImage().getMinHeight();
						float frameRatio = details[i].getImage().getRatio();
						String backgroundUrl = details[i].getBackgroundUrl();
						String labelText = details[i].getLabel();
						
						listAdapter.addItem( viewId, title, imageUrl, width, height, logoUrl,
								logoWidth, logoHeight, maxHeightTemp, minHeightTemp, frameRatio, false,
								labelText, backgroundUrl, -1, -1 );
					}
				}
			}
		}
			
		// The footer defaults to a fixed dimension. Once the list has a height, the footer is
		// sized so the last brand row can sit at the top with the footer filling the rest.
		// Example: list 1600 px, last image 500 px, gives a footer of 1100 px, plus the navigation
		// bar height on devices with an on-screen bar.
		int footerHeight = (int) this.getResources().getDimension( R.dimen.item_footer_height );
		if( listView != null && listView.getHeight() > 0 ) {
			if( detailResponse != null ) {
				ProductCatalog.ProductDetail[] details = detailResponse.getItems();
				int lastH = details[details.length-1].getImage().getHeight(); // last height
				footerHeight = listView.getHeight() - lastH;
				if( !DeviceUtils.hasPermanentMenuKey( this.getActivity().getApplicationContext() ) && 
						!DeviceUtils.hasNoNavigationBar( this.getActivity().getApplicationContext() ) ) {
					footerHeight += DeviceUtils.getNavigationBarHeight( this.getActivity().getApplicationContext() );
				}
			}
		}
		// Footer container whose only child is a shadow image across its top.
		RelativeLayout container = new RelativeLayout( this.getActivity() );
		android.widget.AbsListView.LayoutParams widgetParam = new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, footerHeight );
		container.setLayoutParams( widgetParam );
		
		// image
		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, (int) (this.getResources().getDimension( R.dimen.item_footer_shadow_height )) );
		ImageView imageView = new ImageView( this.getActivity() );
		imageView.setLayoutParams( param );
		imageView.setBackgroundResource( R.drawable.thumb_shadow );
		container.addView( imageView );
		footerView = container;
	
		// Footer row, also type -2, using the footer height for every size argument so it never
		// resizes.
		listAdapter.addItem( -2, null, null, footerHeight, footerHeight,
				null, 0, 0, footerHeight, footerHeight, 0f, true, null, null, -1, -1);
			
		// Apply item data to list.
		listAdapter.setHeaderView( headerView );
		listAdapter.setFooterView( footerView );
		listView.setAdapter( listAdapter );

		// Receives the drag once `onInterceptTouchEvent` has claimed it, and always returns true
		// so the list's own scrolling never runs. During an auto-scroll, or with an empty list,
		// events are swallowed without effect.
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch( View v, MotionEvent ev ) {
				if( !HomeFragment.this.isAutoScrolling && listAdapter != null && listAdapter.getCount() != 0 && listView.getChildAt(0) != null ) {
					final float yPos = ev.getY();
					switch( ev.getAction() ) {
					case MotionEvent.ACTION_DOWN: {
						if( isDragging == false ) {
							lastTouchY = yPos;
							dragOffset = 0;
							isDragging = true;
							initTouch( yPos );

							if( velocityTracker == null ) {
								velocityTracker = VelocityTracker.obtain();
							}
						}
						break;
					}
					// A move with no drag in progress starts one here and is consumed without
					// scrolling, because the start point has only just been recorded.
					case MotionEvent.ACTION_MOVE: {
						if( isDragging == false ) {
							lastTouchY = yPos;
							dragOffset = 0f;
							isDragging = true;
							initTouch( yPos );

							if( velocityTracker == null ) {
								velocityTracker = VelocityTracker.obtain();
							}
							return true;
						}
						if( velocityTracker != null ) {
							velocityTracker.addMovement( ev );
						}

						// A zero delta means the drag hit `minOffset` or `maxOffset`; the event is
						// consumed with no scroll.
						int deltaY = trackMotion( yPos );
						if( deltaY == 0 ) {
							return true;
						}
						break;
					}

					// Chooses where to snap. Velocity is checked before distance; velocity is in
					// px/ms and negative when the finger moves up. Example: -3 px/ms after any
					// drag snaps to the next row in 200 ms. Slow releases past 15 dp pick a row by
					// the sign of `dragOffset`; shorter drags settle within 100 ms; no drag
					// re-aligns the current row.
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						float threshold = DeviceUtils.dpToPx(
								HomeFragment.this.getActivity().getApplicationContext(), 15.0f );
						float velocityY = 0;
						if( velocityTracker != null ) {
							velocityTracker.computeCurrentVelocity( 1 );
							velocityY = velocityTracker.getYVelocity();
						}
						if( velocityY < -velocityLimit && dragOffset != 0 ) {
							smoothScrollToPosition( currentPosition + 1, 200 );
						} else if( velocityY > velocityLimit && dragOffset != 0 ) {
							smoothScrollToPosition( currentPosition, 200 );
						} else if( dragOffset > threshold ) {
							smoothScrollToPosition( currentPosition + 1, 200 );
						} else if( dragOffset < -threshold ) {
							smoothScrollToPosition( currentPosition, 200 );
						} else if( dragOffset > 0 ) {
							smoothScrollToPosition( currentPosition, 100 );
						} else if( dragOffset < 0 ) {
							smoothScrollToPosition( currentPosition + 1, 100 );
						} else {
							smoothScrollToPosition( currentPosition, 200 );
						}

						lastTouchY = 0;
						dragOffset = 0;
						isDragging = false;

						if( velocityTracker != null ) {
							velocityTracker.recycle();
							velocityTracker = null;
						}
						break;
					}
					}

					// The footer logo is shown only when the last brand row is current and the
					// footer's bottom sits exactly at the list's bottom edge.
					if( currentPosition == (listView.getCount() - 2)
							&& footerView.getBottom() == listView.getHeight() ) {
						footerLogo.setVisibility( View.VISIBLE );
					} else {
						footerLogo.setVisibility( View.GONE );
					}
				} else {
					Log.d( TAG, "onTouch()+, mIsAutoScrolling : " + HomeFragment.this.isAutoScrolling );
				}
				return true;
			}
		};
		listView.setOnTouchListener( touchListener );
	}

	/**
	 * Animates the list so `position` ends at the top over `duration` ms. The distance `end` sums
	 * the max heights of the rows in between. Example: first row bottom at 400, target two rows
	 * below, middle row max 600, gives end = 1000. When the target is the first row itself, `end`
	 * is its top `y`; for example, -120 scrolls the content down 120 px.
	 */
	private void smoothScrollToPosition(final int position,
			final int duration) {
		scrollOffset = 0;
		int firstPosition = listView.getFirstVisiblePosition();

		View firstView = listView.getChildAt(0);
		float start = 0;
		float end = 0;
		// A first child scrolled fully off the top does not count; the next child is used as the
		// reference row.
		if (firstView.getBottom() <= 0) {
			firstPosition += 1;
			firstView = listView.getChildAt(1);
		}
		if (firstPosition < position) {
			start = firstView.getHeight() + firstView.getY();
			end = start;

			for (int i = firstPosition + 1; i < position; i++) {
				end += listAdapter.getItemMaxHeight(i);
			}
		} else {
			end = firstView.getY();
			start = firstView.getY();
			for (int i = firstPosition - 1; i > position; i--) {
				end -= listAdapter.getItemMaxHeight(i);
			}
		}
		final float fStart = start;

		// Frame count is `duration / 16.67` truncated: 100 ms gives 6, 200 ms gives 12, 300 ms
		// gives 18. The footer is doubled for the run so there is room to scroll the last row
		// fully up; the last frame halves it again.
		if (end != 0) {
			int frameCount = (int) (duration / frameDelay);
			final int fPos = firstPosition;
			final int fFrameCount = frameCount;

			if (frameCount > 0) {
				isAutoScrolling = true;
				android.widget.AbsListView.LayoutParams lParam = 
						(android.widget.AbsListView.LayoutParams) footerView.getLayoutParams();
				lParam.height *= 2;
				footerView.setLayoutParams(lParam);
			}
			
			for( int i = 0; i < fFrameCount; i++ ) {
				final int frame = i;
				final int offset;
				// Each frame moves `end / frames` truncated, and the last frame takes the
				// remainder so the total equals `end`. Example: 1000 px over 12 frames gives 11
				// frames of 83 and a last frame of 87.
				if( frame == fFrameCount - 1) {
					offset = (int) (end - ((int) (end / fFrameCount)) * (fFrameCount - 1));
				} else {
					offset = (int) (end / fFrameCount);
				}

				// Zero-pixel frames are skipped.
				if (offset > -1 && offset < 1) {
					continue;
				}

				// Each frame is posted on a Handler of the calling thread, `frame × 16.67` ms
				// after the call.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@SuppressLint("NewApi")
					@Override
					public void run() {
						int currentPosition = fPos;
						int currentOffset = scrollOffset;
						float progress = 0;
						View target, nextTarget;

						// Using the pixels already scrolled, walks forward through row max heights
						// from the start row to find the row crossing the top. Its progress is the
						// fraction of its max height left after this frame's offset. A negative
						// value means the next row has fully arrived: it is set to 1 and the count
						// moves on one row.
						if( fPos < position ) {
							while( scrollOffset > fStart ) {
								if( currentOffset - fStart > 0 ) {
									currentOffset -= listAdapter.getItemMaxHeight(++currentPosition);
								} else {
									break;
								}
							}
							progress = -((int) (currentOffset - fStart) + offset)
									/ listAdapter.getItemMaxHeight(currentPosition);

							if (progress < 0) {
								target = getChildAtPosition(currentPosition + 1);
								if (target != null) {
									if (target instanceof CustomResizeView) {
										((CustomResizeView) target).setProgress(1f);
									}
								}
								currentPosition += 1;
								progress += 1;
							}
						}
						else {
							// Mirror of the forward case for upward scrolls: walks back through
							// rows. Progress over 1 means a row has been passed; the row below it
							// is collapsed to 0 and the count steps back one row.
							while( scrollOffset < fStart ) {
								if( currentOffset - fStart < 0 ) {
									currentOffset += listAdapter.getItemMaxHeight(--currentPosition);
								} else {
									break;
								}
							}
							progress = 1f - ((int) (currentOffset - fStart) + offset)
									/ listAdapter.getItemMaxHeight(currentPosition);

							if (progress > 1) {
								target = getChildAtPosition(currentPosition + 1);
								if (target != null) {
									if (target instanceof CustomResizeView) {
										((CustomResizeView) target).setProgress(0f);
									}
								}
								currentPosition -= 1;
								progress -= 1;
							}
						}

						target = getChildAtPosition(currentPosition);
						nextTarget = getChildAtPosition(currentPosition + 1);
						// The row after the one at the top grows as the top row leaves, so the two
						// progresses always add up to 1.
						if ((listAdapter != null) && (target != null)) {
							if (nextTarget != null) {
								if (nextTarget instanceof CustomResizeView) {
									((CustomResizeView) nextTarget)
											.setProgress(1f - progress);
								}
							}

							scrollOffset += offset;
							listView.scrollListBy(offset);
						}

						// Last frame: restore the footer height doubled for the auto scroll.
						if( frame == (fFrameCount - 1) ) {
							isAutoScrolling = false;
							android.widget.AbsListView.LayoutParams fParam = 
									(android.widget.AbsListView.LayoutParams) footerView.getLayoutParams();
							fParam.height /= 2;
							footerView.setLayoutParams( fParam );
							
							// The same footer logo rule as after a drag, judged by the target
							// position.
							if( position == (listView.getCount() - 2) ) {
								footerLogo.setVisibility(View.VISIBLE);
							} else {
								footerLogo.setVisibility(View.GONE);
							}
							
							Handler scHandler = new Handler();
							// Posted to run after the current message, so the adapter's centre
							// position updates once the last scroll frame has been handled.
							scHandler.post(new Runnable() {
								@Override
								public void run() {
									isAutoScrolling = false;
									if( listAdapter != null ) {
										listAdapter.setCenterPosition(position);
									}
								}
							});
						}
					}
				}, (long) ((frame - 0) * frameDelay));
			}
		}
	}

	/**
	 * Maps an adapter position to a child view. Example: first visible 5 with 3 children; position
	 * 6 gives child 1, and 8 gives null. Positions outside the visible window return null.
	 */
	View getChildAtPosition(int position) {
		int firstPosition = listView.getFirstVisiblePosition();
		int childIndex = position - firstPosition;
		if (position < firstPosition
				|| position >= firstPosition + listView.getChildCount()) {
			return null;
		}
		return listView.getChildAt(childIndex);
	}

	/**
	 * Captures the gesture start. `minOffset` is `currentBottom` minus the max heights of rows 0
	 * through `touchPosition`. Example: bottom 500, rows 0 and 1 of 400 and 700 give -600, the
	 * drag needed to bring the header to the top. `maxOffset` is `currentBottom` plus the heights
	 * of the rows after it, up to but not including the last brand row. It stays 0 when the
	 * gesture starts on the last brand row or later.
	 */
	private void initTouch(float yPos) {
		Log.d( TAG, "TouchInit()+" );
		
		touchPosition = listView.getFirstVisiblePosition();
		View firstView = listView.getChildAt(0);

		if (firstView.getBottom() <= 0) {
			touchPosition += 1;
		}
		currentView = getChildAtPosition(touchPosition);
		currentPosition = touchPosition;
		currentBottom = currentView.getBottom();
		minOffset = currentBottom;

		for (int i = 0; i <= touchPosition; i++) {
			minOffset -= (int) listAdapter.getItemMaxHeight(i);
		}
		maxOffset = 0;

		if (touchPosition < listAdapter.getCount() - 2) {
			maxOffset = currentBottom;
			for (int i = touchPosition + 1; i < listAdapter.getCount() - 2; i++) {
				maxOffset += (int) listAdapter.getItemMaxHeight(i);
			}
		}

		// When the gesture starts on the last brand row, the footer is reset to its collapsed
		// height in case an auto-scroll left it doubled.
		if( currentPosition == (listAdapter.getCount() - 2 ) ) {
			CustomResizeViewAdapter.ResizeItem item = (CustomResizeViewAdapter.ResizeItem) listAdapter.getItem( listAdapter.getCount() - 1 );
			if( item != null ) {
				if( footerView.getHeight() != item.getCollapsedHeight() ) {
					android.widget.AbsListView.LayoutParams lParam = 
							(android.widget.AbsListView.LayoutParams) footerView.getLayoutParams();
					lParam.height = item.getCollapsedHeight();
					footerView.setLayoutParams( lParam );
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private int trackMotion(float yPos) {
		View target = null;
		View nextTarget;
		float progress;
		int deltaY = (int) (lastTouchY - yPos);
		
		lastTouchY = yPos;
		
		int offset = (int) dragOffset;
		if (minOffset >= (dragOffset + deltaY)) {
			deltaY = (int) (minOffset - dragOffset);
		}
		if (maxOffset <= (dragOffset + deltaY)) {
			deltaY = (int) (maxOffset - dragOffset);
		}
		if (deltaY != 0) {
			currentPosition = touchPosition;
			// Same top-row search as in `smoothScrollToPosition`, measured from the gesture start:
			// forward through row heights for an upward drag, back through them for a downward
			// one. Rows that have fully passed are set to 1 or 0 before `currentPosition` moves.
			if (dragOffset > 0) {
				int deltaTemp = currentBottom;
				
				while( dragOffset > deltaTemp ) {
					if( offset - deltaTemp > 0 ) {
						offset -= listAdapter.getItemMaxHeight(++currentPosition);
					} else {
						break;
					}
				}
				progress = -(offset - deltaTemp + deltaY)
						/ listAdapter.getItemMaxHeight(currentPosition);

				if (progress < 0) {
					target = getChildAtPosition(currentPosition + 1);
					if (target != null) {
						if (target instanceof CustomResizeView) {
							((CustomResizeView) target).setProgress(1f);
						}
					}

					currentPosition += 1;
					progress += 1;
				}
			} else {
				int minDeltaTemp = (int) (currentBottom - listAdapter
						.getItemMaxHeight(touchPosition));

				while( dragOffset < minDeltaTemp ) {
					if( offset - minDeltaTemp < 0 ) {
						offset += listAdapter.getItemMaxHeight(--currentPosition);
					} else {
						break;
					}
				}
				progress = 1f - (offset - minDeltaTemp + deltaY)
						/ listAdapter.getItemMaxHeight(currentPosition);

				if (progress > 1) {
					target = getChildAtPosition(currentPosition + 1);
					if (target != null) {
						if (target instanceof CustomResizeView) {
							((CustomResizeView) target).setProgress(0f);
						}
					}

					currentPosition -= 1;
					progress -= 1;
				}
			}
			
			nextTarget = getChildAtPosition(currentPosition + 1);

			// The next row's size follows the top row's progress; it is skipped when off screen or
			// not a resizable row.
			if (nextTarget instanceof CustomResizeView) {
				((CustomResizeView) nextTarget).setProgress(1f - progress);
			}

			dragOffset += deltaY;
			listView.scrollListBy(deltaY);
		}
		

		return deltaY;
	}
	
	private void updateWishlistCount() {
		if( wishlistCount != null ) {
			DeviceUtils.updateFittingCountBadge( this.getActivity(), wishlistCount );
		}
	}
	
	/**
	 * Reloads images for the visible children. A `RelativeLayout` child triggers a reload of every
	 * current pager page, using the page's position tag as the URL index. A resizable row reloads
	 * its background and logo through the loader's map keys.
	 */
	public void refreshBannerImages() {
		View mainIndexing = null;
		boolean isDone = true;
		int counter = 0;
		
		while( isDone ) {
			mainIndexing = listView.getChildAt( counter );
			if( mainIndexing == null ) {
				isDone = false;
				break;
			}
			if( mainIndexing instanceof RelativeLayout ) {
				ArrayList<String> imageUrls = pagerAdapter.getImageUrls();
				int bannerCounter = 0;
				boolean isBannerDone = true;
				ImageView iv = null;
				while( isBannerDone ) {
					View childView = headerPager.getChildAt( bannerCounter );
					if( childView != null ) {
						iv = (ImageView) childView.findViewById( R.id.imageView );
						homeData.loadImage( imageUrls.get( (Integer) childView.getTag() ), iv );
					} else {
						isBannerDone = false;
					}
					
					bannerCounter++;
				}
			} else if( mainIndexing instanceof CustomResizeView ) {
				if( listAdapter != null ) {
					CustomResizeView crv = (CustomResizeView) mainIndexing;
					int index = (Integer) crv.getTag();
					CustomResizeViewAdapter.ResizeItem item = (CustomResizeViewAdapter.ResizeItem) listAdapter.getItem( index );
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put( "key_background_url", item.getBackgroundUrl() );
					map.put( "key_logo_url", item.getLogoUrl() );
					
					homeData.loadImages( map, crv );
				}
			}
			
			counter++;
		}
	}
	
	private void selectPage( int position ) {
		// Checks the indicator button whose id equals the page index, after a bounds check on the
		// child count.
		if( position >= 0 && position < pageIndicator.getChildCount() ) {
			View child = pageIndicator.getChildAt( position );
			if( pageIndicator != null && child.getId() != View.NO_ID ) {
				pageIndicator.check( child.getId() );
			}
		}
	}
	
	/**
	 * Builds banner pages from the URL list passed to `setImageUrls`. The list is stored by
	 * reference, so `releaseImages` empties that same list.
	 */
	private class HomePagerAdapter extends PagerAdapter {
		private ArrayList<String> imageUrls;
		private ArrayList<Integer> imageResIds;
		private final String logTag = "ViewPagerAdapter";
		
		private void setImageUrls( ArrayList<String> params ) {
			imageUrls = params;
		}
			
		public ArrayList<String> getImageUrls() {
			return imageUrls;
		}
			
		@Override
		public int getCount() {
			if( imageUrls != null ) {
				return imageUrls.size();
			} else if( imageResIds != null ){ 
				return imageResIds.size();
			} else {
				return 0; 
			}
		}

		@Override
		public boolean isViewFromObject( View view, Object object ) {
			// Each page view is itself the key object returned from `instantiateItem`.
			return view.equals( object );
		}
		
		@Override
		public Object instantiateItem( final View container, final int position ) {
			LayoutInflater inflater = (LayoutInflater) container.getContext()
					.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				
			View view = inflater.inflate( R.layout.home_pager_item, null );
			// The position tag lets `refreshBannerImages` find each page's URL later.
			view.setTag( position );
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					Log.e( logTag, "onClick()+, position : " + position );
				}
			});
			ImageView imageView = (ImageView) view.findViewById( R.id.imageView );
				
			if( imageUrls != null ) {
				// Network image.
				homeData.loadImage( imageUrls.get( position ), imageView );
			} else {
				// Local image.
				imageView.setBackgroundResource( imageResIds.get( position ) );
			}
			
			((ViewPager)container).addView( view );
			return view;
		}

		@Override
		public void destroyItem( ViewGroup container, int position, Object object ) {
			((ViewPager)container).removeView( (View) object );
		}
		
		public void releaseImages() {
			// Clear image urls.
			if( imageUrls != null ) {
				imageUrls.clear();
				imageUrls = null;
			}
			
			// Clear image resources.
			if( imageResIds != null ) {
				imageResIds.clear();
				imageResIds = null;
			}
		}
	}
	
	/**
	 * List view whose touch interception decides, per gesture, whether a drag belongs to the list
	 * or to a child such as the banner pager. On API levels below 19, where `scrollListBy` is not
	 * available, it scrolls through a method found by reflection.
	 */
	private class MainListView extends ListView {
		private final String logTag = "MainListView";
		private final boolean useReflection;
		private final String scrollMethodName = "trackMotionScroll";
		private Method trackMotionMethod;
		
		boolean isIntercepting = false;
		float downX, downY;

		public MainListView( Context context ) {
			super( context );
			
			// Below API 19, looks up `AbsListView`'s two-argument `trackMotionScroll`. If it is
			// not found, the method stays null and `scrollListBy` only logs.
			if( Build.VERSION.SDK_INT < 19 ) {
				useReflection = true;
				// Get hidden method using reflection.
				Method[] methods = AbsListView.class.getDeclaredMethods();
				if( methods != null ) {
					int length = methods.length;
					for( int i = 0; i < length; i++ ) {
						Method method = methods[i];
						if( method.getName().equals( scrollMethodName ) && method.getParameterTypes().length == 2 ) {
							trackMotionMethod = method;
							trackMotionMethod.setAccessible( true );
							break;
						}
					}
				}
			} else {
				useReflection = false;
			}
		}

		@Override
		public boolean onInterceptTouchEvent( MotionEvent ev ) {
			boolean isGallery = false;
			
			// With no rows, or during an auto-scroll, every event is intercepted (`isGallery`
			// true), so children such as the pager receive nothing.
			if( !HomeFragment.this.isAutoScrolling && listAdapter != null && listAdapter.getCount() != 0 && listView.getChildAt( 0 ) != null ) {
				final float yPos = ev.getY();
				final float xPos = ev.getX();
				float velocityY = 0, velocityX = 0;
				float deltaX = 0, deltaY = 0;
				
				switch( ev.getAction() ) {
				case MotionEvent.ACTION_DOWN: {
					// A new gesture starts a drag even if the last one was handed off, resetting
					// the handoff flag and the down point.
					if( isDragging == false || isIntercepting == true ) {
						lastTouchY = yPos;
						dragOffset = 0;
						isDragging = true;
			            downX = xPos;
			            downY = yPos;
						isIntercepting = false;
						initTouch( yPos );

						if( velocityTracker == null ) {
							velocityTracker = VelocityTracker.obtain();
						}
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					if( velocityTracker != null ) {
						velocityTracker.addMovement( ev );
						velocityTracker.computeCurrentVelocity( 1 );
						velocityY = Math.abs( velocityTracker.getYVelocity() );
						velocityX = Math.abs( velocityTracker.getXVelocity() );
					}

					// Uses an 8 dp slop measured from the down point. The dominant velocity axis,
					// or the larger distance when velocities tie, is checked first. A horizontal
					// move past the slop marks the gesture as handed off while still returning
					// false, so the child keeps it. A vertical move past the slop returns true, so
					// the list takes the gesture and later events go to its touch listener.
					float dpMax = DeviceUtils.dpToPx( HomeFragment.this.getActivity().getApplicationContext(), 8.0f );
					deltaX = (float) Math.abs( downX - xPos );
					deltaY = (float) Math.abs( downY - yPos );
					
					// Decide once per gesture whether it is handled by the list itself.
					if( !isIntercepting ) {
						if( velocityX > velocityY || (velocityX == velocityY && deltaX > deltaY) ) { // possibly Horizontal
							if( deltaX > dpMax ) {
								isIntercepting = true;
							} else if( deltaY > dpMax ) {
								isIntercepting = true;
								return true;
							}
						} else if( velocityX < velocityY || (velocityX == velocityY && deltaX <= deltaY) ) { // possibly Vertical
							if( deltaY > dpMax ) {
								isIntercepting = true;
								return true;
							}
							if( deltaX > dpMax ) {
								isIntercepting = true;
							}
						}
					}

					// Until the direction is decided, the list follows the finger straight from
					// interception while the child still receives the events.
					if( !isIntercepting ) {
						trackMotion( yPos );
					}
					return false;
				}

				case MotionEvent.ACTION_CANCEL:
				// Reached only when the list never took the gesture (a tap or a horizontal swipe).
				// The drag scroll is undone, the start row is restored to 1 and the rows after it
				// to 0.
				case MotionEvent.ACTION_UP: {
					listView.scrollListBy( -(int) dragOffset );
					currentPosition = touchPosition;

					View target = getChildAtPosition( currentPosition );
					if( target != null && (target instanceof CustomResizeView) ) {
						((CustomResizeView)target).setProgress( 1f );
					}

					for( int i = currentPosition + 1; i < listView.getCount(); i++ ) {
						target = getChildAtPosition( i );
						if( target != null && (target instanceof CustomResizeView) ) {
							((CustomResizeView)target).setProgress( 0f );
						}
					}

					lastTouchY = 0;
					dragOffset = 0;
					isDragging = false;

					if( velocityTracker != null ) {
						velocityTracker.recycle();
						velocityTracker = null;
					}
					
					break;
				}
				default:
					break;
				}

				if( currentPosition == (listView.getCount() - 2) 
						&& footerView.getBottom() == listView.getHeight() ) {
					footerLogo.setVisibility( View.VISIBLE );
				} else {
					footerLogo.setVisibility( View.GONE );
				}
			} else {
				Log.d( logTag, "[j] onInterceptTouchEvent()+, mIsAutoScrolling : " + HomeFragment.this.isAutoScrolling );
				isGallery = true;
			}
			
			return isGallery;
		}
		
		@SuppressLint("NewApi")
		@Override
		public void scrollListBy( int y ) {
			// On API 19 and above this is the platform's `scrollListBy`. Below that, the reflected
			// method receives `-y` as both of its arguments.
			if( useReflection ) {
				if( trackMotionMethod != null ) {
					try {
						Object[] args = new Object[2];
						args[0] = -y;
						args[1] = -y;
						trackMotionMethod.invoke( this, args );
					} catch( Exception e ) {
						Log.e( logTag, "ERROR[exception description] : " + e.getLocalizedMessage() );
						e.printStackTrace();
					}
				} else {
					Log.e( logTag, "ERROR :: Not found target method." );
				}
			} else {
				super.scrollListBy( y );
			}
		}
	}
	
	/**
	 * A new task replaces the stored reference each time, including retries from the error dialog.
	 */
	private void loadBrand( FitNShopMainActivity activity, int position ) {
		brandLoadTask = new BrandLoadTask( activity, position );
		
		// Execute async task.
		brandLoadTask.execute( new Void[0] );
	}
	
	/**
	 * Fetches a brand's category items off the main thread for the list row given as `brandId`,
	 * which holds the list position from the click handler. `resultCode` means: -1 cancelled, 0
	 * not loaded, -2 brand ready, 1, 2 or 3 for argument, I/O or JSON failures.
	 */
	public class BrandLoadTask extends AsyncTask<Void, Void, Brand> {
		private FitNShopMainActivity activity;
		private final int brandId;
		private LoadingDialog progressDialog;
		private int resultCode = 0;
		
		public BrandLoadTask( FitNShopMainActivity activity, int brandId ) {
			super();
			this.activity = activity;
			this.brandId = brandId;
		}
		
		/**
		 * Interrupts the task, closes its dialog and drops the activity, so `doInBackground` stops
		 * at its null-activity check. A cancelled AsyncTask does not call `onPostExecute`.
		 */
		public void cancelLoading() {
			this.cancel( true );
			hideLoading();
		
			activity = null;
		}
		
		@Override
		protected void onPreExecute() {
			showLoading();
		}
		
		@Override
		protected Brand doInBackground(Void... params) {
			Brand brand = null;
			try {
				if( isCancelled() ) {
					resultCode = -1;
					Log.d( TAG, "Task cancel." );
					return null;
				}
				
				// Get brand id.
				int brandIdTemp = listAdapter.getItemType( brandId );
				// Rows of type -2 (header and footer) carry no brand.
				if( brandIdTemp == -2 ) {
					Log.e( TAG, "ERROR :: Wrong brand id." );
					resultCode = 0;
					return null;
				}
				
				// Get background image url.
				String backgroundImageUrl = listAdapter.getItemBackgroundUrl( brandId );
				
				// Check brand info.
				FitNShopMainActivity currentActivity = activity;
				if( currentActivity == null ) {
					resultCode = -1;
					Log.d( TAG, "Task cancel." );
					return null;
				}
				brand = currentActivity.getBrandById( brandIdTemp );
				// A brand that already has one key per sex keyword is complete, so nothing is
				// fetched.
				if( brand != null && brand.getKeys().length == DeviceUtils.sexKeywords.length ) {
					// Already had brand info.
					resultCode = -2;
				} else {
					if( isCancelled() ) {
						resultCode = -1;
						Log.d( TAG, "Task cancel." );
						return null;
					}
					
					// Without a background URL nothing is fetched and `resultCode` stays 0, so
					// `onPostExecute` offers a retry. Otherwise, one category list is fetched per
					// sex keyword, checking for cancellation before each, and the brand is cached
					// in the adapter for later taps.
					if( backgroundImageUrl != null ) {
						if( brand == null ) { // loading brand info.
							brand = new Brand( brandIdTemp, listAdapter.getItemName( brandId ) );
						}
						for( String sex : DeviceUtils.sexKeywords ) {
							if( isCancelled() ) {
								resultCode = -1;
								Log.d( TAG, "Task cancel." );
								return null;
							}
							
							brand.putItemsFromJson( sex, NetworkTasks.fetchCategoryList( brandIdTemp, sex ) );
							listAdapter.setItemCallback( brandId, brand );
							resultCode = -2;
						}
					}
				}
			} catch( IllegalArgumentException e ) {
				e.printStackTrace();
				resultCode = 1;
				brand = null;
			} catch( IOException e ) {
				e.printStackTrace();
				resultCode = 2;
				brand = null;
			} catch( JSONException e ) {
				e.printStackTrace();
				resultCode = 3;
				brand = null;
			}
			
			return brand;
		}
		
		@Override
		protected void onPostExecute( Brand brand ) {
			hideLoading();
			// Only a ready brand is shown; every other result code opens the network error dialog,
			// whose first button retries with the fragment's current activity.
			if( resultCode == -2 ) {
				if( brand != null ) {
					displayMode = 2;
					if( activity.showBrandItems( brand ) ) {
						LogSender.sendLogAsync( "BANNER_CLI_PRDVIEW_DONE", "" );
					}
				} else {
					Log.e( TAG, "Not found brand info." );
				}
			} else {
				// Ask the user whether to retry loading.
				activity.showNetworkErrorDialog( new ConfirmDialog.ConfirmButtonListener(){
					@Override
					public void onFirstButtonClick( ConfirmDialog completeDialog ) {
						if( completeDialog != null ) {
							completeDialog.dismiss();
						}
						
						loadBrand( (FitNShopMainActivity) HomeFragment.this.getActivity(), brandId );
					}
		
					@Override
					public void onSecondButtonClick( ConfirmDialog completeDialog ) {
						if( completeDialog != null ) {
							completeDialog.dismiss();
						}
					}
				});
			}
		}
		
		/**
		 * The dialog is created on the task's activity when first needed, and is shown before
		 * `doInBackground` starts.
		 */
		private void showLoading() {
			if( progressDialog == null ) {
				progressDialog = new LoadingDialog( activity, 0 );
			}
			progressDialog.show();
		}
		
		private void hideLoading() {
			if( progressDialog != null ) {
				if( progressDialog.isShowing() ) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		}
	}
}
