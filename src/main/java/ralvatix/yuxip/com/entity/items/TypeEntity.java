/*
 * Base for list items, pairing each item with a Type whose fixed int, 0 to 6, getTypeValue
 * returns. The constructor sets the type, so the TypeLoad default is replaced at once; subclasses
 * may change it later through setType.
 */
package ralvatix.yuxip.com.entity.items;

public class TypeEntity {

    public enum Type {
        TypeLoad(0), //加载Load
        TypeRead(1), //阅读正文Read
        TypeEnd(2),  //当前小节阅读结束，开始加载下一小节End
        TypeTran(3),//转载结束Tran

        TypeReadAd(4),//阅读广告ReadAD

        TypeCard(5),//主页面小说列表卡片Card,不在阅读正文中
        TypeTitle(6),//小说分段标题 如：天字第一号:来易
        ;

        private int typeValue;

        Type(int value) {
            this.typeValue = value;
        }

        public int getValue() {
            return this.typeValue;
        }
    }

    private Type mType = Type.TypeLoad;

    protected Type getType() {
        return mType;
    }

    public TypeEntity(Type type) {
        mType = type;
    }

    public int getTypeValue() {
        return mType.getValue();
    }

    public void setType(Type type){
        mType = type;
    }

}
