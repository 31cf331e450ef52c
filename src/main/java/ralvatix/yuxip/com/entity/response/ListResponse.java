/*
 * Response carrying a page of story cards in list.
 */
package ralvatix.yuxip.com.entity.response;

import ralvatix.yuxip.com.entity.items.StoryEntity;

import java.util.List;

public class ListResponse extends RespBase {

    public List<StoryEntity> list;
}
