/*
 * Response to setting a role, carrying a uuid string.
 */
package ralvatix.yuxip.com.entity.response;

public class RoleSetResponse extends RespBase {

    public String uuid;
}
