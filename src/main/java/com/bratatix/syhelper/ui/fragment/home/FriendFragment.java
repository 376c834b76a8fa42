/*
 * Shows the current user's friends in a list sorted by the first letter of each nickname as
 * produced by CharacterParser, with a side letter bar that scrolls the list to a letter.
 * onCreateView inflates the layout once and initViews wires the views. The friends request starts
 * only in onAnimationEnd; its success callback sets the sort letters, sorts the list, sets a new
 * SortAdapter and switches between the list and the no-data view. The adapter stays null until
 * that first reply, which the letter bar's listener allows for. A dot on the friend-apply entry
 * follows a stored flag and is checked again when a child fragment returns a result.
 */
package com.bratatix.syhelper.ui.fragment.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.RspAbstract;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.FriendModel;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.widget.contact.CharacterParser;
import com.bratatix.syhelper.ui.widget.contact.PinyinComparator;
import com.bratatix.syhelper.ui.widget.contact.SideBar;
import com.bratatix.syhelper.ui.widget.contact.SortAdapter;
import com.bratatix.syhelper.utils.ConfigureUtils;
import com.bratatix.syhelper.utils.SYLog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FriendFragment extends BaseFragment implements View.OnClickListener {
	
    private ListView sortListView;
    private SideBar sideBar;
    private TextView dialog;
    private SortAdapter adapter;
    private CharacterParser characterParser;
    private List<FriendModel> SourceDateList;
    private PinyinComparator pinyinComparator;
    /**
     * Kept across onCreateView calls so the inflated layout is reused, while initViews still runs
     * each time and sets the listeners again on the same views.
     */
    View view;
    private View friendApplyIcon;
    private View listRoot, notData;
    /**
     * Replaced as a whole by the result list of each successful /friends/find reply.
     */
    private List<FriendModel> friendModelList = new ArrayList<FriendModel>();
    
    private String[] testData = {"一败如水", "胆小如鼠", "引狼入室" , "风驰电掣", "刀山火海" , "一贫如洗" ,"料事如神", "视死如归","对答如流","挥金如土","铁证如山","度日如年","心急如焚","巧舌如簧","如雷贯耳","如履薄冰","如日中天","势如破竹","稳如泰山","骨瘦如柴","爱财如命","暴跳如雷","门庭若市","恩重如山","从善如流","观者如云","浩如烟海","弃暗投明","取长补短","厚今薄古","同甘共苦","因小失大","优胜劣败","自生自灭","评头论足","远交近攻","求同存异","well", "hello",  "one",  "goodtime",  "running",  "java",  "android", "jsp",  "html",  "struts",  "Charles",  "Mark",  "Bill",  "Vincent",  "William",  "Joseph",  "James",  "Henry",  "Gary",  "Martin",  "#xdadf",  "$dldd",  "~dsdf"};

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.friend_fragment, null);
        }
        initViews();
		return view;
	}
    
    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // The friends request starts only here, after the enter animation, not in onCreateView.
        getFriends();
    }
    
    @Override
	public void initTitleBar() {
		super.initTitleBar();
		setTitle("好友");
    }
    
    @Override
    public void doClickRightBtn(View view) {
    	super.doClickRightBtn(view);
    }
    
    @Override
	public void onPause() {
		super.onPause();
    }


	private void initViews() {
        view.findViewById(R.id.friend_apply).setOnClickListener(this);
        friendApplyIcon = view.findViewById(R.id.friend_newIcon);
        
        listRoot = view.findViewById(R.id.listRoot);
        notData = view.findViewById(R.id.noData);
        
        SYLog.i("", "is apply="+ConfigureUtils.getInstance(getActivity()).getIsFriendApply());
        
        // The new-request dot follows a flag kept in ConfigureUtils. onFragmentResult reads the
        // same flag, so the dot is updated when a child screen returns.
        if (ConfigureUtils.getInstance(getActivity()).getIsFriendApply()) {
        	friendApplyIcon.setVisibility(View.VISIBLE);
        	
        } else {
            friendApplyIcon.setVisibility(View.GONE);
        }
        
        characterParser = CharacterParser.getInstance();

        pinyinComparator = new PinyinComparator();

        sideBar = (SideBar) view.findViewById(R.id.sidrbar);
        dialog = (TextView) view.findViewById(R.id.dialog);
        sideBar.setTextView(dialog);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // A result of -1 means no item starts with this letter, so the list keeps its
                // position. Before the friends have come there is no adapter: nothing to jump to.
                int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
                if(position != -1){
                    sortListView.setSelection(position);
                }

            }
        });
     
        sortListView = (ListView) view.findViewById(R.id.country_lvcountry);
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The tapped friend's idUser goes through Integer.valueOf and is passed as the
                // parameter object. FriendProfileFragment casts it back with (Integer) _paramObj,
                // so it must stay an Integer.
                _baseActivity._syFragmentManager.showContent(FriendProfileFragment.class.getName(), Integer.valueOf(((FriendModel)adapter.getItem(position)).idUser));
            }
        });
    }

    /**
     * Sets sortLetters on each model in place and returns a new list holding the same objects in
     * the same order. The nickname goes through the parser's getSelling, and the first character
     * of the result is upper-cased. A letter from A to Z is kept, and anything else becomes "#".
     * For example, text starting with 'z' gives "Z" and text starting with '$' gives "#".
     * getSelling must return at least one character for every nick, because substring(0, 1) needs
     * it.
     */
    private List<FriendModel> filledData(List<FriendModel> date) {
        List<FriendModel> mSortList = new ArrayList<FriendModel>();

        for (int i = 0; i < date.size(); i++) {
            FriendModel sortModel = date.get(i);

            // 汉字转换成拼音
            String sortString = characterParser.getSelling(date.get(i).nick).substring(0, 1).toUpperCase();

            if (sortString.matches("[A-Z]")) {
            	sortModel.sortLetters = sortString.toUpperCase();
            } else {
            	sortModel.sortLetters = "#";
            }

            mSortList.add(sortModel);
        }
        return mSortList;
    }
    private void getFriends() {
    	// idUser, page, rows, sort, order, status
    	if (SYApplication.userProfile != null) {
	        // Asks for page 1 with up to 1000 rows, ordered by date descending, with status 1, so
	        // the whole list comes in one page and no paging follows. Nothing is requested while
	        // SYApplication.userProfile is null.
	        HashMap<String, Object> map = new HashMap<String, Object>();
	        map.put("page", 1); 
	        map.put("rows", 1000);
	        map.put("sort", "date");
	        map.put("order", "desc");
	        map.put("idUser", SYApplication.userProfile.idUser);
	        map.put("status", 1);
	        _baseActivity._syFragmentManager.doRequest(true, "/friends/find", SYApplication.POST, map, null, new RspAbstract() {
	            @Override
	            public void doSuccess(Command cmd, JSONObject rspObject) {
	                super.doSuccess(cmd, rspObject);
	                // The reply is parsed into a FriendModel wrapper, and only its result field,
	                // the list of friends, is used.
	                FriendModel friendModel = new Gson().fromJson(rspObject.toString(),  FriendModel.class);
	        		friendModelList = friendModel.result;
	        		
	        		 // 填充首字母
	                SourceDateList = filledData(friendModelList);
	                
	                // 根据a-z进行排序
	                Collections.sort(SourceDateList, pinyinComparator);
	                // A new adapter is built on each reply, so a repeated load replaces the list
	                // instead of adding to it.
	                adapter = new SortAdapter(getActivity(), SourceDateList);
	                sortListView.setAdapter(adapter);
	                // An empty result hides the list root and shows the no-data view, and a
	                // non-empty one does the reverse.
	                if (friendModelList.size() < 1) {
	                	listRoot.setVisibility(View.GONE);
	                	notData.setVisibility(View.VISIBLE);
	                } else {
	                	listRoot.setVisibility(View.VISIBLE);
	                	notData.setVisibility(View.GONE);
	                } 
	        	}
	        });
    	}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.friend_apply) {
            // Opens the friend-apply screen with no parameter object.
            _baseActivity._syFragmentManager.showContent(FriendApplyFragment.class.getName(), null);
		}
	}
       
    @Override
    public void onFragmentResult(int resultCode, Object obj) {
        super.onFragmentResult(resultCode, obj);
        // This is the same flag check as in initViews, so the dot reflects any change that the
        // returning screen made to the stored flag.
        if (ConfigureUtils.getInstance(getActivity()).getIsFriendApply()) {
            friendApplyIcon.setVisibility(View.VISIBLE);
        } else {
            friendApplyIcon.setVisibility(View.GONE);
        }
    }
}
