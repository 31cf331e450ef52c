/*
 * Story card for the main list, typed TypeCard (value 5), with counters taps and jointly_read
 * starting at zero.
 */
package ralvatix.yuxip.com.entity.items;

public class StoryEntity extends TypeEntity {


    public String id;
    public String name;
    public String author;
    public String info;
    public int taps = 0;
    public int jointly_read = 0;
    public String surface_plot;//封面连接
    public String created;

    public StoryEntity(){
        super(Type.TypeCard);
    }

}
