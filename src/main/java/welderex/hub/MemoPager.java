/*
 * Pages through the memo entries of one book. open loads the book's uwid list, category and
 * favorite set. getItem looks entries up lazily through LocalDictSearch and caches them by uwid,
 * and toggleFavorite writes favorite changes through MemoDao. Before open or after close getCount
 * is 0, so the index-taking methods return null or false, or do nothing.
 */
package welderex.hub;

import cn.telleto.android.digitize.dictionary.LocalDictSearch;
import cn.telleto.android.digitize.memo.MemoCategory;
import cn.telleto.android.digitize.memo.MemoItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoPager {
  private int pageSize;
  private String bookId = null;
  private List<String> uwids = null;
  private Map<String, MemoItem> itemCache = null;
  private Set<String> favorites = null;
  private MemoCategory category = null;

  public MemoPager(int pageSize) {
    this.pageSize = pageSize;
  }

  public int getCount() {
    return uwids != null ? uwids.size() : 0;
  }

  public MemoItem getItem(int index) {
    MemoItem item = null;
    if (index >= 0 && index < getCount()) {
      String uwid = uwids.get(index);
      if (itemCache.containsKey(uwid)) {
        item = itemCache.get(uwid);
      } else {
        item = LocalDictSearch.getInstance().searchByUwidForMemo(uwid);
      }
      // Null results are cached as well, so a uwid with no entry is not searched again until the
      // next open.
      itemCache.put(uwid, item);
    }
    return item;
  }

  public boolean isFavorite(int index) {
    if (index >= 0 && index < getCount() && favorites != null
        && favorites.size() != 0) {
      return favorites.contains(uwids.get(index));
    }
    return false;
  }

  public void open(String bookId) {
    this.bookId = bookId;
    category = CategoryRepository.getCategory(bookId);
    uwids = CategoryRepository.getUwids(bookId, pageSize);
    itemCache = new HashMap<>();
    favorites = MemoDao.getFavorites(bookId);
  }

  public void close() {
    // clear() empties the collections themselves before the references are dropped; bookId and
    // category stay set until the next open.
    if (uwids != null) {
      uwids.clear();
      uwids = null;
    }
    if (itemCache != null) {
      itemCache.clear();
      itemCache = null;
    }
    if (favorites != null) {
      favorites.clear();
      favorites = null;
    }
  }

  public void toggleFavorite(int index) {
    if (index >= 0 && index < getCount()) {
      String uwid = uwids.get(index);
      // The in-memory set changes only when MemoDao reports success, which keeps it in step with
      // the stored favorites.
      if (favorites.contains(uwid)) {
        if (MemoDao.removeFavorite(uwid, category.getTableName(),
            bookId)) {
          favorites.remove(uwid);
        }
      } else {
        if (MemoDao.addFavorite(uwid, category.getTableName(), bookId)) {
          favorites.add(uwid);
        }
      }
    }
  }

  public int getPageSize() {
    return pageSize;
  }
}
