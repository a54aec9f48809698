/*
 * A LiveData holding a paged, newest-first list of IssueLiveData items from one path, ordered by
 * the filter child and read count items at a time. The constructor reads the first page. loadMore
 * reads the next older page, ending at the last item's date, and reload clears the list and starts
 * over. On a first page with filter creationDate, a key-ordered child listener puts new issues at
 * the top. Item changes, additions and the end of a failed or empty read all funnel into refresh,
 * which drops items without a value and posts the list.
 */
package io.ralvirel.ghosttalk.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.data.IssueData;
import io.ralvirel.ghosttalk.datautil.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
    지정된 경로의 이슈 정보를 읽어 IssueLiveData 리스트로 구성하여 제공하며,
    새로운 데이터 추가 수신 및 관련 리스너 등록 / 해제 등의 부가작업을 수행한다.
 */
public class IssueDatabase extends MutableLiveData<List<IssueLiveData>> {
    private String path;
    private boolean paid;
    private String filter;
    /**
     * Page size passed to limitToLast on each read.
     */
    private int count;
    /**
     * Kept newest first: pages are appended after reversal and live additions are inserted at
     * index 0. This same list object is posted as the value.
     */
    public List<IssueLiveData> dataList;
    /**
     * Stays null until addEventListener runs; onActive, onInactive and reload check for that.
     */
    private Query addQuery;

    /**
     * Starts reading immediately, before anything observes this LiveData, and every item created
     * is observed forever until it is removed.
     */
    public IssueDatabase(String path, boolean paid, String filter, int count){
        this.path = path;
        this.paid = paid;
        this.filter = filter;
        this.count = count;
        this.dataList = new ArrayList<>();

        loadData();
    }

    @Override
    protected void onActive() {
        super.onActive();
        // Removing before adding keeps exactly one registration when onActive follows onInactive
        // or a fresh addEventListener. Re-attaching replays the children from startAt as
        // onChildAdded, and createData turns known keys into updates rather than duplicates.
        if( addQuery != null ){
            addQuery.removeEventListener(listChangeListener);
            addQuery.addChildEventListener( listChangeListener );
        }
        for(IssueLiveData data : dataList){
            data.observeForever( issueDataObserver );
        }
    }

    @Override
    protected void onInactive() {
        // With no active observers, the child listener and the item observers are detached, so
        // changes made meanwhile are not applied until onActive.
        super.onInactive();
        if( addQuery != null ){
            addQuery.removeEventListener(listChangeListener);
        }
        for(IssueLiveData data : dataList){
            data.removeObserver( issueDataObserver );
        }
    }

    // 데이터의 처음부터 부르기 시작
    private void loadData(){
        loadData(true);
    }

    // 이전 데이터부터 "더" 부르기
    public void loadMore(){
        loadData(false);
    }

    public void reload(){
        // Detaches everything, empties the list and publishes an empty list synchronously, then
        // reads the first page again; that read's addEventListener replaces addQuery when the
        // filter is creationDate.
        if( addQuery != null ){
            addQuery.removeEventListener(listChangeListener);
        }
        for(IssueLiveData data : dataList){
            data.removeObserver( issueDataObserver );
        }
        dataList.clear();
        setValue(new ArrayList<IssueLiveData>());

        loadData();
    }

    /*
    * 저장된 목록을 불러온다.
    * 1. 지정된 위치의 데이터를 필터 기준으로 정렬하여 마지막 count 개를 읽는다.
    * 2. 기존에 불러온 정보가 있는 경우는 마지막 항목의 날짜까지로 쿼리 위치를 잡아둔다.
    * 3. 읽은 자식 데이터를 리스트로 만들어 추가한다.
    * 처음 읽는 경우이고 creationDate 기준이면 새 항목을 수신하는 리스너를 등록한다.
    */
    private void loadData(final boolean refresh){
        Query query;

        // limitToLast returns the count highest values of the filter child in ascending order; for
        // example, count 20 over 50 issues returns the top 20, which addData then reverses.
        query = AppData.get().getDatabaseReference( path, true ).orderByChild( filter ).limitToLast(count);
        // For a later page the range ends at the oldest loaded item's date and includes it, so
        // that item can come back; createData finds its key and updates it instead of adding a
        // second copy.
        if( dataList.size() > 0 )
            query = query.endAt( dataList.get(dataList.size() - 1).getValue().getDate().getTime() );
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange( @NonNull DataSnapshot dataSnapshot ) {
                // An empty result still publishes through refresh, so observers get a value even
                // when the path has no issues.
                if( dataSnapshot.getValue() == null ){
                    refresh();
                    // Live additions are attached only after a first page (refresh true) and only
                    // for the creationDate order; loadMore never attaches them.
                    if( refresh && filter.equals("creationDate") )
                        addEventListener();
                }
                else{
                    List<DataSnapshot> initList = new ArrayList<>();
                    for(DataSnapshot item : dataSnapshot.getChildren())
                        initList.add(item);
                    addData(initList);
                    if( refresh && filter.equals("creationDate") )
                        addEventListener();
                }
            }

            @Override
            public void onCancelled( @NonNull DatabaseError databaseError) {
                // A failed read publishes the list as it stands.
                refresh();
            }
        });
    }

    /**
     * Listens in key order starting at the first listed item's key, so the replay at attach time
     * covers that item and every greater key. Keys already listed become updates, and new keys go
     * to the top through addTop. With an empty list, it listens from the first key.
     */
    private void addEventListener(){
        if( addQuery != null )
            addQuery.removeEventListener(listChangeListener);

        addQuery = AppData.get().getDatabaseReference( path, true ).orderByKey();
        if( dataList.size() > 0 )
            addQuery = addQuery.startAt( dataList.get(0).getValue().uid );
        addQuery.addChildEventListener( listChangeListener );
    }

    /**
     * Linear search by key that reads getValue() on each item, so it relies on listed items
     * holding a value, which refresh enforces by dropping null ones.
     */
    private IssueLiveData findData(String uid){
        for( IssueLiveData item : dataList ){
            if( uid.equals( item.getValue().uid ))
                return item;
        }

        return null;
    }

    // 데이터를 추가하는 함수, 데이터 리스트의 떼어서 dataList 에 데이터를 추가하는 함수에서 재사용하기 위한 목적의 함수이다.
    private IssueLiveData createData(DataSnapshot data){
        String uid = data.getKey();
        IssueLiveData item = findData(uid);
        IssueData issueData = null;
        if( item != null )
            issueData = item.getValue();
        if( issueData == null ){
            issueData = new IssueData();
            issueData.uid = uid;
            issueData.paid = paid;
        }

        if( data.getValue() != null )
            issueData.meta = data.getValue(IssueData.Meta.class);
        if( item != null ){
            item.postValue( issueData );
            return null;
        }
        else{
            item = new IssueLiveData( issueData, path );
            item.observeForever( issueDataObserver );
        }

        return item;
    }

    // 데이터를 추가하는 함수, 실제 사용하는 곳에서는 DataSnapshot 형태로 파라미터를 넘겨 주도록 한다.
    private void addData(DataSnapshot data){
        IssueLiveData item = createData(data);
        if( item != null )
            dataList.add(item);
    }

    // 받은 순서를 뒤집어 최신 항목부터 추가한다.
    private void addData(List<DataSnapshot> data){
        // Results arrive in ascending filter order; reversing them makes each appended page
        // continue the newest-first order of dataList.
        Collections.reverse(data);

        for(DataSnapshot item : data ){
            addData(item);
        }
    }

    // 현재 dataList 의 최상단에 데이터 항목을 추가한다.
    private void addTop(DataSnapshot data){
        IssueLiveData item = createData(data);
        if( item != null )
            dataList.add(0, item);
    }

    // 새롭게 받은 데이터를 기존 데이터에 덮어써서 수정한다.
    private void setData(DataSnapshot data){
        String uid = data.getKey();
        IssueLiveData item = findData(uid);
        if( item == null )
            return;
        if( data.getValue() != null ){
            IssueData issueData = item.getValue();
            if( issueData == null ){
                issueData = new IssueData();
            }

            issueData.uid = uid;
            issueData.paid = paid;
            issueData.meta = data.getValue( IssueData.Meta.class );
            issueData.uid = uid;

            item.postValue( issueData );
        }
        else{
            // 데이터가 삭제된 경우 목록에서 제거한다.
            dataList.remove(item);
        }
    }

    // 등록된 데이터 삭제
    private void removeData(DataSnapshot data){
        String uid = data.getKey();
        IssueLiveData item = findData(uid);
        if( item != null ){
            item.removeObserver( issueDataObserver );
            dataList.remove(item);
        }
    }

    private void refresh(){
        // Walks backwards so that removals do not shift the indexes still to be visited.
        for( int i = dataList.size() - 1; i >= 0; i-- ){
            IssueLiveData issueLiveData = dataList.get(i);
            if( issueLiveData.getValue() == null ){
                issueLiveData.removeObserver(issueDataObserver);
                dataList.remove(issueLiveData);
            }
        }

        // postValue delivers on the main thread, and several posts before delivery collapse into
        // the last one.
        postValue( dataList );

    }

    /**
     * Only additions are handled here. A snapshot without a value is ignored, and every other
     * child goes through addTop, where already-listed keys become in-place updates.
     */
    private DatabaseManager.SimpleChildEventListener listChangeListener = new DatabaseManager.SimpleChildEventListener() {
        @Override
        public void onChildAdded( @NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            if( dataSnapshot.getValue() == null )
                return;
            addTop( dataSnapshot );

            refresh();
        }
    };

    /**
     * Any change to a single item reposts the whole list.
     */
    private Observer<IssueData> issueDataObserver = new Observer<IssueData>() {
        @Override
        public void onChanged(@Nullable IssueData data) {
            refresh();
        }
    };
}
