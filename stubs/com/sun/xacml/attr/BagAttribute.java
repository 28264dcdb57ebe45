/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.attr;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BagAttribute extends AttributeValue
{
    private Collection bag;

    public BagAttribute(URI type, Collection bag)
    {
        super(new org.wso2.balana.attr.BagAttribute(type, toBalana(bag)));
        this.bag = bag;
    }

    private static List toBalana(Collection bag)
    {
        List values = new ArrayList();
        Iterator it = bag.iterator();
        while (it.hasNext()) {
            values.add(((AttributeValue)it.next()).toBalana());
        }
        return values;
    }

    public static BagAttribute createEmptyBag(URI type)
    {
        return new BagAttribute(type, new ArrayList());
    }

    public int size()
    {
        return bag.size();
    }

    public Iterator iterator()
    {
        return bag.iterator();
    }
}
