/*
 * JSON-mapped storage figures; mounted starts false and occupied and total start at -1 until they
 * are filled.
 */
package speech.sdk;

import com.alibaba.fastjson.annotation.JSONField;

public class StorageStat {
    @JSONField(name = "mounted")
    public boolean mounted = false;
    @JSONField(name = "occupied")
    public long occupied = -1;
    @JSONField(name = "total")
    public long total = -1;
}
