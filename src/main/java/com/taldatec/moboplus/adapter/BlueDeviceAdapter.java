/*
 * Adapts a list of Bluetooth devices for a list view and adds one extra row after the devices that
 * shows a scan label. Rows are grouped by bond state. The header text view shows only on the first
 * row of each run of equal bond states, so the list must already be ordered by bond state for each
 * group to get one header. Passing a new list through updateAdapter replaces the data and redraws
 * the list.
 */
package com.taldatec.moboplus.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taldatec.moboplus.R;

import java.util.ArrayList;
import java.util.List;

public class BlueDeviceAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<BluetoothDevice> list;
	
    public BlueDeviceAdapter(Context context, List<BluetoothDevice> list){
    	inflater = LayoutInflater.from(context);
    	setData(list);
    }
    
    /**
     * A null list becomes an empty one, so getCount still returns 1 and the scan row is always
     * there. A non-null list is kept by reference, so later changes to it show up at the next
     * redraw.
     */
    private void setData(List<BluetoothDevice> list){
    	if(list == null){
    		this.list = new ArrayList<BluetoothDevice>();
    	}else{
    		this.list = list;
    	}
    }
    
    public void updateAdapter(List<BluetoothDevice> list){
    	setData(list);
    	notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {
		// 最后一项为“扫描设备”
		return list.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Positions past the devices (only the scan row, where position equals size) return the
		// position as a boxed Integer instead of a device. With 3 devices, position 3 gives the
		// Integer 3.
		return position <= list.size() - 1 ? list.get(position) : position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder is read back from a recycled row's tag, so findViewById runs only when a row
		// is first inflated.
		ViewHolder holder = null;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.blue_device_list_item, null);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.blue_device_list_item_title);
			holder.nameView = (TextView) convertView.findViewById(R.id.blue_device_list_item_name);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Each branch sets the header visibility explicitly, because a recycled row keeps whatever
		// state its previous position left.
		if(position == list.size()){
			holder.titleView.setVisibility(View.GONE);
			holder.nameView.setText("扫描设备");
		}else{
			BluetoothDevice device = list.get(position);
			
			// 只在绑定状态分组的第一项显示标题
			if(position == 0){
				holder.titleView.setVisibility(View.VISIBLE);
			}else{
				// Each row is compared with the row before it. For bond states bonded, bonded,
				// none, the header shows on rows 0 and 2 only.
				if(device.getBondState() == list.get(position - 1).getBondState()){
					holder.titleView.setVisibility(View.GONE);
				}else{
					holder.titleView.setVisibility(View.VISIBLE);
				}
			}
			
			if(device.getBondState() == BluetoothDevice.BOND_BONDED){
				holder.titleView.setText("已绑定设备");
			}else{
				holder.titleView.setText("未绑定设备");
			}
			
			holder.nameView.setText(device.getName());
		}
		return convertView;
	}

	static class ViewHolder{
		TextView titleView;
		TextView nameView;
	}
}
