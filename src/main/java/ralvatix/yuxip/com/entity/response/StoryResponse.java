/*
 * Story page response bundling content entries, role definitions and share data on top of the
 * RespBase status.
 */
package ralvatix.yuxip.com.entity.response;

import ralvatix.yuxip.com.entity.items.ContentEntity;
import ralvatix.yuxip.com.entity.items.RoleEntity;
import ralvatix.yuxip.com.entity.items.ShareEntity;

import java.util.List;

public class StoryResponse extends RespBase {
    public List<ContentEntity> list;

    public List<RoleEntity> roleList;

    public ShareEntity share;
}
