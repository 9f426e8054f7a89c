package lorlara.tresos.configurators.internal.instancefilter.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.FlexrayFrameInstance;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;

import java.util.Comparator;

/***
 * This class is used to create a consistent order within different sets of {@link AbstractFrameInstance} instances.
 * The field "<code>instance.getClass().getCanonicalName()</code>" within the class is here used to have a kind of primary sort order.
 * For two {@link FlexrayFrameInstance} instances of which at least one contains <code>NPduInstance(s)</code> the qualified name of the instances is compared additionally.
 */
public class DefaultFrameInstanceComparator implements Comparator<AbstractFrameInstance> {

	public static final DefaultFrameInstanceComparator INSTANCE = new DefaultFrameInstanceComparator();
	
	@Override
	public int compare(AbstractFrameInstance o1, AbstractFrameInstance o2) {
		return compareAbstractFrameInstances(o1, o2);
	}
	
	/***
	 * Compares two frame instances in a fixed, deterministic way.
	 * @param o1 the first frame instance
	 * @param o2 the second frame instance
	 * @return a negative value, zero or a positive value if <code>o1</code> is ordered before, equal to or after <code>o2</code>
	 */
	public static int compareAbstractFrameInstances(AbstractFrameInstance o1, AbstractFrameInstance o2) {
		int ret = o1.getClass().getCanonicalName().compareTo(o2.getClass().getCanonicalName());
		if (ret != 0) return ret;
		// Secondary: direction of the instances.
		ret = o1.getDirection().compareTo(o2.getDirection());
		if (ret != 0) return ret;
		// Third: order frame instances with NPduInstance(s) by their qualified name
		if (o1 instanceof FlexrayFrameInstance && o2 instanceof FlexrayFrameInstance) {
			FlexrayFrameInstance f1 = (FlexrayFrameInstance) o1;
			FlexrayFrameInstance f2 = (FlexrayFrameInstance) o2;
			if (f1.containsNPdu() || f2.containsNPdu()) {
				ret = f1.getQualifiedName().compareTo(f2.getQualifiedName());
				if (ret != 0) return ret;
			}
		}
		// Fourth: qualified path of the frames.
		return compareFramePaths(o1, o2);
	}
	
	private static int compareFramePaths(AbstractFrameInstance o1, AbstractFrameInstance o2) {
		String o1Name = Collector.getQualifiedName(o1.getFrame(), o1.getFrame().getARPackage());
		String o2Name = Collector.getQualifiedName(o2.getFrame(), o2.getFrame().getARPackage());
		return o1Name.compareTo(o2Name);
	}

}
