package unnamed

import com.qupworld.applecabs.R

typealias ViewIds = R.id
