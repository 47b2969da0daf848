/*
 * Shows and edits the signed-in user's profile: nickname, avatar, gender, age, grade, education
 * stage, school area and school. initView draws the locally stored account first and then, when
 * the network is up, refreshes it from the server and draws it again. initData loads a school
 * lexicon in the background, and its three cascaded area lists feed the school-area picker. Each
 * picker choice goes through saveUserInfo, which sends the request off the main thread and updates
 * only the fields it was given. The lexicon is shared between the loader and onDestroy under a
 * lock on the activity, so it is closed exactly once.
 */
package com.welderex.account.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.welderex.account.R
import com.welderex.account.repo.network.api.AccountRequestApi
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppFileApi
import com.welderex.framework.api.WelderexAppLexiconApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseActivity
import com.welderex.framework.base.AppBaseViewBindingActivity
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.extension.setVisible
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.UploadRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.policy.api.WelderexUserPolicyApi
import welderex.hub.AccountDialogs
import welderex.hub.WelderexUserCenterBinding
import welderex.hub.PreferenceDelegate
import welderex.hub.LexiconDict
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 用户中心界面
 */
class WelderexUserCenterActivity : AppBaseViewBindingActivity<WelderexUserCenterBinding>(),
    View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    companion object {
        /** 设置用户个人信息requestCode */
        private const val REQUEST_SET_USER_INFO = 10001

        @Suppress("UNUSED")
        private const val REQUEST_CODE_RESERVED2 = 10002

        @Suppress("UNUSED")
        private const val REQUEST_CODE_RESERVED3 = 10003

        /** 用户信息requestCode */
        private const val REQUEST_USER_INFO = 10004
    }

    /** 用户【用户信息】 */
    private var accountInfo: AppAccountInfo? = null

    /** 用户城市 */
    private var city: String? = null

    /** 用户城区 */
    private var district: String? = null

    /** 行政区域列表 */
    private var areaOptions: List<String>? = null

    /** 行政区域子级列表 */
    private var areaSubOptions: List<List<String>>? = null

    /** 行政区域子子级列表 */
    private var areaSubSubOptions: List<List<List<String>>>? = null

    /** 学校词库 */
    private var lexicon: LexiconDict? = null

    /** 是否为小学学段 */
    private val isPrimaryEducation: Boolean by PreferenceDelegate("0026", false)

    /** 是否词典模式 */
    private val isDictMode by lazy {
        // Read once on first access and reused by initData, showUserInfo and every later check.
        WelderexAppEnvApi.isDict
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only devices reported as pad-capable follow the sensor orientation; other devices keep
        // the orientation the activity already has.
        if (WelderexAppEnvApi.isSupportPad) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }

    override fun initView() {
        // The theme style is set before any view work, so the light style applies to the screen
        // that loadUserInfo fills next.
        themeStyle = AppBaseActivity.ThemeStyle.STYLE_LIGHT_THEME

        binding.titleLayout.tvTitle.text = getString(R.string.title_user_center)

        // The profile is drawn before the listeners are attached, so the cached values are visible
        // even when the network refresh is skipped.
        loadUserInfo()

        binding.avatarLayout.setOnClickListener(this)
        binding.gradeTv.setOnClickListener(this)
        binding.genderTv.setOnClickListener(this)
        binding.ageTv.setOnClickListener(this)
        binding.educationLayout.setOnClickListener(this)
        binding.editLayout.setOnClickListener(this)
        binding.districtLayout.setOnClickListener(this)
        binding.addrLayout.setOnClickListener(this)
        binding.myTheme.setOnClickListener(this)
        binding.myCollection.setOnClickListener(this)
        binding.leadClubLayout.setOnClickListener(this)
        binding.myInterests.setOnClickListener(this)
        binding.cancelAccount.setOnClickListener(this)
        binding.userServiceTv.setOnClickListener(this)
        binding.privacyTv.setOnClickListener(this)
        binding.welderexMall.setOnClickListener(this)
        // Back uses its own lambda rather than the shared onClick dispatcher.
        binding.titleLayout.ivBack.setOnClickListener { onBackClicked(it) }

        // The mall entry is shown or hidden from the environment flag each time the view is set
        // up.
        binding.welderexMall.setVisible(WelderexAppEnvApi.isSupportWelderexMallApp())

        hidePrivacyWhenEducational()
    }

    private fun hidePrivacyWhenEducational() {
        // Any Throwable from the device check is only logged, so a failing check leaves the
        // privacy entry visible instead of breaking setup.
        try {
            // 教育设备不显示用户隐私入口
            if (WelderexAppEnvApi.isEducationalDevices()) {
                binding.studentPrivacy.setVisible(false)
            }
        } catch (e: Throwable) {
            WelderexLogApi.exception(getLogTag(), e)
        }
    }

    override fun initData() {
        // Dictionary mode skips the lexicon entirely; showUserInfo hides the area and school rows
        // in that mode.
        if (!isDictMode) {
            launch {
                withContext(Dispatchers.IO) {
                    // 解压并加载学校词库
                    if (!WelderexAppLexiconApi.decompressLexicon(true, "data/", "base.school", true)) {
                        WelderexLogApi.eLog(getLogTag() + "->decompressLexicon() base.school.agdz missing!")
                        return@withContext
                    }
                    val loaded = WelderexAppLexiconApi.loadLexiconForAdgz("base.school")
                    // This lock pairs with the one in onDestroy. A lexicon that finishes loading
                    // after the activity is destroyed is closed here, and the shared field is
                    // never set.
                    synchronized(this@WelderexUserCenterActivity) {
                        if (isDestroyed) {
                            loaded?.close()
                            return@withContext
                        }
                        lexicon = loaded
                    }
                    // The callback fills the three cascaded lists that the district picker and
                    // onSchoolAreaSelected index into.
                    AccountDialogs.loadSchools(lexicon) { areaOpts, subOpts, subSubOpts ->
                        areaOptions = areaOpts
                        areaSubOptions = subOpts
                        areaSubSubOptions = subSubOpts
                    }
                }
                // Runs after the IO block has returned. A null lexicon means the school data is
                // unavailable, so both rows that depend on it are removed.
                if (lexicon == null) {
                    binding.districtLayout.visibility = View.GONE
                    binding.addrLayout.visibility = View.GONE
                }
            }
        }
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    /**
     * 展示用户信息
     */
    private fun showUserInfo() {
        // Which rows are hidden depends on the stored primary-education flag (default false):
        // without it, the school and theme rows go; with it, the collection row goes.
        if (!isPrimaryEducation) {
            binding.addrLayout.visibility = View.GONE
            binding.myTheme.visibility = View.GONE
        } else {
            binding.myCollection.visibility = View.GONE
        }
        // Dictionary mode hides all profile-extension rows, whatever the education flag is.
        if (isDictMode) {
            binding.districtLayout.visibility = View.GONE
            binding.addrLayout.visibility = View.GONE
            binding.myTheme.visibility = View.GONE
            binding.myCollection.visibility = View.GONE
            binding.extraInfoLayout.visibility = View.GONE
        }
        // Every field is written only when non-empty, so blank server values never overwrite the
        // placeholder text in the layout.
        accountInfo?.let { info ->
            if (!info.gender.isNullOrEmpty()) {
                binding.genderTv.text = info.gender
            }
            if (!info.birth.isNullOrEmpty()) {
                binding.ageTv.text = info.birth
            }
            // Any one of the three parts is enough to show the address. The parts are joined
            // without separators: province "A", city "B" and a null district give "AB". city and
            // district are kept for the school finder.
            if (!info.province.isNullOrEmpty() || !info.city.isNullOrEmpty() || !info.district.isNullOrEmpty()) {
                binding.addressTv.text = info.province.orEmpty() + info.city.orEmpty() + info.district.orEmpty()
                city = info.city
                district = info.district
            }
            if (!info.school.isNullOrEmpty()) {
                binding.schoolTv.text = info.school
            }
            if (!info.education.isNullOrEmpty()) {
                binding.educationTv.text = info.education
            }
            if (!info.grade.isNullOrEmpty()) {
                // The stored grade is turned into display text by AccountDialogs; an empty result
                // leaves the current text in place.
                val gradeText = AccountDialogs.getGradeText(info.grade)
                if (!gradeText.isNullOrEmpty()) {
                    binding.gradeTv.text = gradeText
                }
            }
        }
    }

    /**
     * 更新用户头像
     * [url] 头像路径
     * [isSetAct] 是否设置活动结果
     */
    private fun updateAvatar(url: String?, isSetAct: Boolean = false) {
        // The login info is re-read from storage each time, so accountInfo always reflects the
        // latest saved copy. If nobody is logged in, nothing is drawn.
        accountInfo = WelderexAppAccountApi.getLoginUserInfo()
        accountInfo?.let {
            // A new URL is written into the stored account before the image loads, so the image
            // and storage agree. A null or empty URL just redraws the existing icon.
            if (!url.isNullOrEmpty()) {
                it.iconUrl = url
                WelderexAppAccountApi.saveUserInfo(it)
            }
            WelderexAppUiApi.loadNetImage(binding.avatarIv, it.iconUrl, R.drawable.ic_avatar_default)
            if (isSetAct) {
                // RESULT_OK tells the caller that the profile changed.
                setResult(RESULT_OK)
            }
        }
    }

    /**
     * 加载用户信息
     */
    private fun loadUserInfo() {
        refreshNickname(false)
        updateAvatar(null, false)
        showUserInfo()
        // Offline, only the cached data drawn above is shown and no request is made.
        if (!WelderexAppRequestApi.isNetworkAvailable(this)) {
            return
        }
        launch {
            showLoadingDialogById(R.string.loading_user_info, true)
            val imp: AppBaseRequestBean = async(Dispatchers.IO) { AccountRequestApi.updateLoginUserInfo() }.await()
            // State 1 means success. The stored account has been updated by the request, so the
            // three render steps re-read it rather than using the response.
            if (imp.state == 1) {
                hideLoadingDialog()
                refreshNickname(false)
                updateAvatar(null, false)
                showUserInfo()
            } else {
                hideLoadingDialog()
            }
        }
    }

    /**
     * 更新用户昵称
     * [isSetAct] 是否设置活动结果
     */
    private fun refreshNickname(isSetAct: Boolean = false) {
        // Like updateAvatar, this refreshes accountInfo from storage before drawing the nickname.
        accountInfo = WelderexAppAccountApi.getLoginUserInfo()
        accountInfo?.let {
            binding.nicknameTv.text = it.nickname
            if (isSetAct) {
                setResult(RESULT_OK)
            }
        }
    }

    /**
     * 用户信息保存
     */
    private fun saveUserInfo(
        gender: String? = null,
        age: String? = null,
        birth: String? = null,
        grade: String? = null,
        gradeId: String? = null,
        province: String? = null,
        city: String? = null,
        district: String? = null,
        schoolName: String? = null,
        education: String? = null
    ) {
        // Every parameter defaults to null, so callers pass only the fields they changed. Null
        // fields are still passed to the request, and only non-empty ones are written back to the
        // views.
        launch(Dispatchers.Main) {
            showLoadingDialogById(R.string.saving_user_info, true)
            val imp: AppBaseRequestBean = async(Dispatchers.IO) {
                AccountRequestApi.updateUserInfo(
                    "",
                    "",
                    "",
                    gender,
                    birth,
                    gradeId,
                    province,
                    city,
                    district,
                    schoolName,
                    education
                )
            }.await()
            // The dialog is hidden before the result is checked, so it closes on both success and
            // failure.
            hideLoadingDialog()
            if (imp.state == 1) {
                if (!gender.isNullOrEmpty()) {
                    binding.genderTv.text = gender
                }
                if (!age.isNullOrEmpty()) {
                    // age only updates the label. The request gets the same value through birth,
                    // as onAgeSelected passes both.
                    binding.ageTv.text = age
                }
                if (!grade.isNullOrEmpty()) {
                    binding.gradeTv.text = grade
                }
                // Unlike showUserInfo, the address label and the stored city and district change
                // only when all three parts are non-empty. A school-only save therefore leaves the
                // address alone.
                if (!province.isNullOrEmpty() && !city.isNullOrEmpty() && !district.isNullOrEmpty()) {
                    binding.addressTv.text = province + city + district
                    this@WelderexUserCenterActivity.city = city
                    this@WelderexUserCenterActivity.district = district
                }
                if (!schoolName.isNullOrEmpty()) {
                    binding.schoolTv.text = schoolName
                }
                if (!education.isNullOrEmpty()) {
                    binding.educationTv.text = education
                }
                WelderexAppUiApi.showSnackbar(window, R.string.save_success)
            } else {
                // On failure the server message is shown and no label changes.
                WelderexAppUiApi.showSnackbar(window, imp.msg)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Tapping the avatar and tapping edit open the same web editor; a RESULT_OK from it
            // reloads the profile in onActivityResult.
            R.id.avatarLayout,
            R.id.editLayout -> {
                val intent = Intent(this, WelderexSetUserInfoWebActivity::class.java)
                startActivityForResult(intent, REQUEST_SET_USER_INFO)
            }
            R.id.myInterests -> startActivity(Intent(this, WelderexDevicesActivity::class.java))
            R.id.leadClubLayout -> {
                // A RESULT_OK from this screen closes the user center as well (see
                // onActivityResult).
                startActivityForResult(Intent(this, WelderexUserInfoActivity::class.java), REQUEST_USER_INFO)
            }
            R.id.userServiceTv -> {
                WelderexUserPolicyApi.showUserServicesAgreement(this, WelderexAppEnvApi.atypeId.toString())
            }
            R.id.privacyTv -> {
                WelderexUserPolicyApi.showUserPrivacyPolicy(this, WelderexAppEnvApi.atypeId.toString())
            }
            // 性别
            R.id.genderTv -> {
                val genderList = listOf(getString(R.string.gender_male), getString(R.string.gender_female))
                // The picker's first callback argument is the chosen index into genderList.
                val dialog = AccountDialogs.showPicker(
                    this@WelderexUserCenterActivity,
                    getString(R.string.warn_child_gender_select)
                ) { v1, v2, v3, v4 ->
                    onGenderSelected(genderList, v1, v2, v3, v4)
                }
                dialog?.setItems(genderList)
                dialog?.show()
            }
            // 年龄
            R.id.ageTv -> {
                // If no age list is available, nothing happens.
                val ageList = AccountDialogs.ageList() ?: return
                val dialog = AccountDialogs.showPicker(
                    this@WelderexUserCenterActivity, getString(R.string.child_age_select)
                ) { v1, v2, v3, v4 -> onAgeSelected(ageList, v1, v2, v3, v4) }
                dialog?.setItems(ageList)
                dialog?.show()
            }
            // 学校区域（级联）
            R.id.districtLayout -> {
                val gradeDialog = AccountDialogs.showPicker(
                    this@WelderexUserCenterActivity,
                    getString(R.string.child_school_area_select)
                ) { v1, v2, v3, v4 -> onSchoolAreaSelected(v1, v2, v3, v4) }
                // The picker is shown even when the area lists have not loaded yet; items are set
                // only once areaOptions exists.
                if (areaOptions != null && gradeDialog != null) {
                    gradeDialog.setItemsWithSub(areaOptions!!, areaSubOptions, areaSubSubOptions)
                }
                gradeDialog?.show()
            }
            R.id.welderexMall -> {
                // An implicit intent limited to this app's own package, so only a component here
                // that declares this action can receive it.
                val intent = Intent().apply {
                    `package` = packageName
                    action = "action.dict.user.address"
                }
                startActivity(intent)
            }
            // 在学校选择框点击：如果没有选择任何地址则提示，否则打开学校搜索界面
            R.id.addrLayout -> {
                // The finder needs at least one of city or district, as set by showUserInfo or a
                // successful address save.
                if (city.isNullOrEmpty() && district.isNullOrEmpty()) {
                    WelderexAppUiApi.showSnackbar(window, getString(R.string.select_city_first))
                } else {
                    val schoolDialog = AccountDialogs.showSchoolFinder(this@WelderexUserCenterActivity, city, district)
                    // The dialog closes first, then the chosen school is saved using its string
                    // form.
                    schoolDialog?.onSchoolSelected = {
                        schoolDialog?.dismiss()
                        saveUserInfo(schoolName = it.toString())
                    }
                }
            }
            // 所在年级
            R.id.gradeTv -> {
                // The picker index doubles as the grade id in onGradeSelected, so the order of
                // this array matters.
                val selectGradeList = resources.getStringArray(R.array.account_module_grade)
                val educationDialog = AccountDialogs.showPicker(
                    this@WelderexUserCenterActivity, getString(R.string.child_grade_select)
                ) { v1, v2, v3, v4 -> onGradeSelected(selectGradeList, v1, v2, v3, v4) }
                educationDialog?.setItems(selectGradeList.toList())
                educationDialog?.show()
            }
            // 学段
            R.id.educationLayout -> {
                val selectEducationList = resources.getStringArray(R.array.account_module_education)
                val educationDialog = AccountDialogs.showPicker(
                    this@WelderexUserCenterActivity, getString(R.string.child_education_select)
                ) { v1, v2, v3, v4 -> onEducationSelected(selectEducationList, v1, v2, v3, v4) }
                educationDialog?.setItems(selectEducationList.toList())
                educationDialog?.show()
            }
            R.id.cancelAccount -> WelderexUserPolicyApi.showAppAccountCancellationPage(this, null)
            else -> {}
        }
    }

    /** 性别选择响应 */
    private fun onGenderSelected(genderList: List<String>, v1: Int, v2: Int, v3: Int, v4: View?) {
        saveUserInfo(gender = genderList[v1])
    }

    /** 年龄选择响应 */
    private fun onAgeSelected(ageList: List<String>, v1: Int, v2: Int, v3: Int, v4: View?) {
        // The same age entry is sent as birth and shown as age.
        saveUserInfo(age = ageList[v1], birth = ageList[v1])
    }

    /** 学校区域选择响应，清空已选学校 */
    private fun onSchoolAreaSelected(v1: Int, v2: Int, v3: Int, v4: View?) {
        // The school label is cleared before the request is sent, so it stays empty even if the
        // save fails.
        if (!binding.schoolTv.text.isNullOrEmpty()) {
            binding.schoolTv.text = ""
        }
        // The three indexes walk the cascaded lists: v1=0, v2=1, v3=2 picks areaOptions[0],
        // areaSubOptions[0][1] and areaSubSubOptions[0][1][2]. This relies on the lists from
        // initData having been loaded.
        val province = areaOptions!![v1]
        val city = areaSubOptions!![v1][v2]
        val dist = areaSubSubOptions!![v1][v2][v3]
        // An empty schoolName sends a cleared school. saveUserInfo does not redraw it because it
        // is empty, which is why the label was cleared above.
        saveUserInfo(province = province, city = city, district = dist, schoolName = "")
    }

    /** 年级选择响应 */
    private fun onGradeSelected(gradeList: Array<String>, v1: Int, v2: Int, v3: Int, v4: View?) {
        // The grade id is the position as text, e.g. the third entry gives "2".
        saveUserInfo(grade = gradeList[v1], gradeId = v1.toString())
    }

    /** 学段选择响应 */
    private fun onEducationSelected(educationList: Array<String>, v1: Int, v2: Int, v3: Int, v4: View?) {
        // Only the education is sent; the grade stays as it is.
        saveUserInfo(
            education = educationList[v1]
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK are ignored, and the call still reaches super.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_SET_USER_INFO -> loadUserInfo()
                REQUEST_USER_INFO -> {
                    // Passes the success on to this screen's caller before closing.
                    setResult(RESULT_OK)
                    finish()
                }
                else -> {}
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // 上传头像
    private fun uploadAvatar(bitmap: Bitmap?) {
        // The network is checked before the bitmap, so a null bitmap while offline still shows the
        // network message.
        if (!WelderexAppRequestApi.isNetworkAvailable(this)) {
            WelderexAppUiApi.showSnackbar(window, getString(R.string.network_unavailable))
            return
        }
        bitmap ?: return
        launch {
            showLoadingDialogById(R.string.uploading_avatar, true)
            val uploadBean: UploadRequestBean? = async(Dispatchers.IO) {
                // The bitmap is compressed to JPEG on the IO dispatcher. Empty or null bytes
                // produce a null result and no upload.
                val fileData = WelderexAppFileApi.getBitmapBytes(bitmap, Bitmap.CompressFormat.JPEG, true)
                if (fileData != null && fileData.isNotEmpty()) {
                    WelderexAppRequestApi.uploadFileRequest(
                        true,
                        fileData,
                        WelderexAppEnvApi.atypeId.toString(),
                        1
                    )
                } else {
                    null
                }
            }.await()
            if (uploadBean != null) {
                if (uploadBean.state == 1) {
                    hideLoadingDialog()
                    // The returned URL is saved into the stored account and RESULT_OK is set for
                    // the caller.
                    updateAvatar(uploadBean.url, true)
                } else {
                    hideLoadingDialog()
                    WelderexAppUiApi.showSnackbar(window, uploadBean.msg)
                }
            } else {
                WelderexAppUiApi.showSnackbar(window, R.string.upload_failed)
            }
        }
    }

    override fun onDestroy() {
        // Holds the same lock as the loader in initData, so closing here cannot overlap with the
        // loader storing a new lexicon.
        synchronized(this) {
            lexicon?.close()
        }
        super.onDestroy()
    }
}
