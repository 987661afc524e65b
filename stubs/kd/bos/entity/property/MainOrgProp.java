/* Stand-in for the host platform's main-organisation field property (metadata kind "mainorg:<entity>"). */
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {

    public MainOrgProp(String name, String refEntity) {
        super(name, refEntity);
    }
}
