/*
 * Content entry whose constructor replaces ContentEntity's TypeRead with TypeTran, value 3.
 */
package ralvatix.yuxip.com.entity.items;

//转载跳转节点
public class LinkEntity extends ContentEntity {
    public LinkEntity(){
        setType(Type.TypeTran);
    }


}
