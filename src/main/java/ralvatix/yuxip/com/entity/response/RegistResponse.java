/*
 * Registration response carrying the created user in user.
 */
package ralvatix.yuxip.com.entity.response;

import ralvatix.yuxip.com.entity.items.UserEntity;

public class RegistResponse extends RespBase {

    public UserEntity user;

}
