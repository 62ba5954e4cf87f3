/*
 * Turns a compiled runtime template, given as JSON text, into an InstalledTemplate, and rejects
 * anything it cannot fully verify by throwing an exception. parse checks the header, the module
 * switches, the pages with their sections, fields, media and maps, the object numbering and the
 * roles, in that order. Later checks depend on the parsed pages, so page parsing and
 * validateRelations must come before any field reference is resolved. When optional source JSON is
 * passed, its description, access and template file slots are added, and its digest is preferred
 * for the installed content hash. All state is local to each call; the only shared values are the
 * constant patterns and sets.
 */
package com.selterio.anyfield.template

import com.selterio.anyfield.capability.CapabilityRegistry
import com.selterio.anyfield.propertysurvey.domain.form.FormRuleEvaluator
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton: the vals below are fixed validation vocabularies shared by every parse
 * call.
 */
object TemplateParser {
    private const val MAX_TEMPLATE_FILE_BYTES = 5242880L
    const val SCHEMA = "any.template-runtime/v2"
    /**
     * One leading letter or digit, then 1 to 63 of letters, digits, '.', '_' or '-', so ids are 2
     * to 64 characters long; "p1" passes, while "a" and "_x" fail.
     */
    private val stableId = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{1,63}$")
    /**
     * Client whitelist checked by validateMapTools, both for whole-map tools and for per-layer
     * tools.
     */
    private val mapTools = setOf("draw.point","draw.line","draw.polygon","select","locate")
    private val geometryTypes = setOf("point","line","polygon")

    /**
     * Throws IllegalArgumentException, IllegalStateException or an org.json exception on the first
     * rule that fails, so a caller gets either a fully checked template or nothing.
     */
    fun parse(rawJson:String,currentVersionCode:Int=138,sourceJson:String?=null):InstalledTemplate{
        val root=JSONObject(rawJson)
        if(root.getString("schema")!=SCHEMA) throw IllegalArgumentException("模板运行配置不受支持")
        val templateId=root.requiredId("templateId")
        val version=root.requiredString("version")
        val minClient=root.requiredInt("minClientVersionCode")
        // The template's minimum client code must lie between 1 and the running client's code; a
        // value of 0 or anything above currentVersionCode is refused.
        if(minClient !in 1..currentVersionCode) throw IllegalArgumentException("请更新 AnyField 后使用此模板")
        if(!DIGEST.matches(root.requiredString("sourceDigest"))) throw IllegalArgumentException("模板来源校验失败")
        // The whole string must match, so a compiler tag with only a major and minor part (2.3) or
        // a major version other than 2 is rejected.
        if(!Regex("""anyweb\.template-compiler/2\.[0-9]+\.[0-9]+""").matches(root.requiredString("compiler"))) throw IllegalArgumentException("模板编译版本不受支持")

        val modulesJson=root.getJSONObject("modules")
        // Each of the five keys is read with getBoolean, so a missing or non-boolean switch throws
        // instead of defaulting to false.
        val modules=listOf("survey","photo","sketch","map","propertyPlan").associateWith{ modulesJson.getBoolean(it) }
        if(modules.values.none{it}) throw IllegalArgumentException("模板没有可用功能")
        // A root "propertyPlan" or "sketch" block must be present exactly when its module is on;
        // both stray config and missing config are errors.
        if(modules["propertyPlan"]==true && modules["sketch"]!=true) throw IllegalArgumentException("房产平面图需要手绘草图")
        if(root.has("propertyPlan")!=(modules["propertyPlan"]==true)) throw IllegalArgumentException("房产平面图配置不完整")
        if(root.has("sketch")!=(modules["sketch"]==true)) throw IllegalArgumentException("手绘草图配置不完整")

        // Page ids are unique after this call, which findField and validateRelations rely on.
        val pages=parsePages(root)
        if(pages.isEmpty() || pages.none{it.visible}) throw IllegalArgumentException("模板没有可用页面")
        // Every page, hidden ones included, must belong to an enabled module.
        pages.forEach{page->if(modules[page.module]!=true) throw IllegalArgumentException("页面引用了未启用功能")}
        validateRelations(pages)
        // Capability checks run per page only after cross-page relations are known to resolve.
        pages.forEach{CapabilityRegistry.validatePage(it,currentVersionCode)}

        val objectJson=root.getJSONObject("object")
        // The key must exist but may hold a non-object value such as JSON null; optJSONObject then
        // yields null, which means there is no object number field.
        if(!objectJson.has("numberField")) throw IllegalArgumentException("缺少对象编号配置")
        val numberField=objectJson.optJSONObject("numberField")?.let{number->
            FieldReference(number.requiredId("pageId"),number.requiredId("sectionId"),number.requiredId("fieldId"))
        }
        // Survey enabled and a number field present must go together: survey without a number
        // field, or a number field without survey, both fail.
        if((modules["survey"]==true)!=(numberField!=null)) throw IllegalArgumentException("调查功能与对象编号配置不一致")
        if(numberField!=null && findField(pages,numberField).type !in setOf(FieldType.TEXT,FieldType.NUMBER)) throw IllegalArgumentException("对象编号必须是文本或数值字段")
        val numberRuleJson=objectJson.getJSONObject("numberRule")
        val term=objectJson.requiredString("term")
        val numberLabel=objectJson.requiredString("numberLabel")
        val prefix=numberRuleJson.getString("prefix")
        val digits=numberRuleJson.getInt("digits")
        // The digit count is limited to 1..12; 0 or 13 is refused.
        if(digits !in 1..12) throw IllegalArgumentException("对象编号位数无效")
        val autoIncrement=numberRuleJson.getBoolean("autoIncrement")
        val summaryRefs=objectJson.parseRefs("listSummaryFields")
        val searchRefs=objectJson.parseRefs("searchFields")
        // Every summary and search reference is resolved through findField on the next line, which
        // throws if one does not point to exactly one field.
        val objectDefinition=ObjectDefinition(term,numberLabel,numberField,prefix,digits,autoIncrement,summaryRefs,searchRefs)
        (summaryRefs+searchRefs).forEach{findField(pages,it)}
        // A missing roles block is treated as an empty object so the checks below can run
        // uniformly.
        val rolesJson=root.optJSONObject("roles") ?: JSONObject()
        // With no number field (survey off), no summary, search or role configuration may exist at
        // all.
        if(numberField==null && (summaryRefs.isNotEmpty() || searchRefs.isNotEmpty() || rolesJson.length()!=0)) throw IllegalArgumentException("未启用调查时不能关联调查字段")
        // The attachment record role names one page and section plus three field ids; each must
        // resolve to a real field there.
        rolesJson.optJSONObject("attachmentRecord")?.let{
            listOf("typeFieldId","unitFieldId","quantityFieldId").forEach{role->
                findField(pages,FieldReference(it.requiredId("pageId"),it.requiredId("sectionId"),it.requiredId(role)))
            }
        }
        // The marker link role needs its number and name fields to resolve and a non-blank
        // actionLabel; the label's value is only checked here, not stored separately.
        rolesJson.optJSONObject("markerLink")?.let{
            listOf("numberFieldId","nameFieldId").forEach{role->
                findField(pages,FieldReference(it.requiredId("pageId"),it.requiredId("sectionId"),it.requiredId(role)))
            }
            it.requiredString("actionLabel")
        }
        // Business markers, when enabled, require survey, a markerLink role and a client that
        // supports the named operation.
        root.optJSONObject("sketch")?.optJSONObject("businessMarkers")?.let{markers->
            if(markers.getBoolean("enabled")){
                if(modules["survey"]!=true || !rolesJson.has("markerLink")) throw IllegalArgumentException("业务标记需要调查页及关联配置")
                CapabilityRegistry.validateOperation("property-survey.business-markers.v1",currentVersionCode)
            }
        }

        // Fields taken from the source below fall back to fixed defaults when no source is given;
        // "runtime" is used for the type and "free" for access.
        val source=sourceJson?.let{JSONObject(it)}
        val definition=SurveyTemplate(
            "anyfield.survey-template/v2",
            id=templateId,
            version=version,
            name=root.requiredString("name"),
            description=source?.optString("description").orEmpty(),
            templateType=source?.getString("templateType") ?: "runtime",
            minClientVersionCode=minClient,
            access=AccessPolicy.fromWire(source?.getString("access") ?: "free"),
            templateCategory=source?.getString("templateCategory").orEmpty(),
            objectDefinition=objectDefinition,
            modules=modules,
            roles=ObjectRoles(rolesJson.toString()),
            workspace=parseWorkspace(root.getJSONObject("workspace")),
            // The object number field is also recorded on the section that holds it.
            pages=pages.map{ page->
                if(numberField!=null && page.id==numberField.pageId){
                    // Only the section named by the object number field is changed; every other
                    // page and section is passed through unchanged.
                    page.copy(sections=page.sections.map{section->
                        if(section.id==numberField.sectionId) section.copy(numberFieldId=numberField.fieldId) else section
                    })
                } else page
            },
            templateFiles=source?.let{parseTemplateFiles(it)} ?: TemplateFileSlots.EMPTY,
            businessMarkerConfigurationJson=root.optJSONObject("sketch")?.optJSONObject("businessMarkers")?.toString()
        )
        // rawJson falls back to the runtime text, and contentSha256 to the digest of the runtime
        // root. The compiled runtime's contentSha256 is always taken from the runtime root.
        return InstalledTemplate(
            definition = definition,
            rawJson = sourceJson ?: rawJson,
            contentSha256 = source?.let(TemplateDigest::serverDigest) ?: TemplateDigest.serverDigest(root),
            compiledRuntime = CompiledRuntime(
                rawJson = rawJson,
                contentSha256 = TemplateDigest.serverDigest(root),
                compilerVersion = root.getString("compiler"),
                sourceSha256 = root.getString("sourceDigest")
            )
        )
    }

    /**
     * Page ids are collected in a set while mapping, so a repeated id is caught as soon as it
     * appears.
     */
    private fun parsePages(root:JSONObject):List<TemplatePage> =
        hashSetOf<String>().let{pageIds->
            root.requiredArray("pages").objects().map{page->
                val id=page.requiredId("id")
                // HashSet.add returns false for an id already seen, which trips the require.
                require(pageIds.add(id)){"页面名称重复"}
                val module=page.requiredString("module")
                // Module decides the page type: survey pages become forms, map pages maps, and
                // photo, sketch and propertyPlan pages capability pages; any other module throws.
                val type=when(module){
                    "survey"->PageType.FORM
                    "map"->PageType.MAP
                    "photo","sketch","propertyPlan"->PageType.CAPABILITY
                    else->throw IllegalStateException("页面功能不受支持")
                }
                val capabilityId=page.requiredId("capabilityId")
                // Sections are parsed for every page type; only form pages must end up with at
                // least one.
                val sections=page.parseSections(id)
                if(type==PageType.FORM && sections.isEmpty()) throw IllegalArgumentException("表单页面 $id 没有字段分组")
                val mapConfiguration=page.optJSONObject("map")?.parseMap()
                // Map pages must carry a "map" object; for other types it is optional and parsed
                // the same way if present.
                if(type==PageType.MAP && mapConfiguration==null) throw IllegalArgumentException("地图页面 $id 缺少 map 配置")
                TemplatePage(
                    id=id,
                    title=page.requiredString("title"),
                    type=type,
                    capabilityId=capabilityId,
                    access=page.requiredString("access").let(AccessPolicy::fromWire),
                    visible=page.optBoolean("visible",true),
                    sections=sections,
                    map=mapConfiguration,
                    parametersJson=page.optJSONObject("parameters")?.toString() ?: "{}",
                    module=module
                )
            }
        }

    /**
     * A missing "sections" array gives an empty list rather than an error; page-type rules decide
     * whether that is acceptable.
     */
    private fun JSONObject.parseSections(pageId:String):List<FormSection> =
        optJSONArray("sections")?.objects()?.let { sections ->
            val sectionIds = hashSetOf<String>()
            sections.map { section ->
                val sectionId = section.requiredId("id")
                // Section ids only need to be unique within their own page.
                require(sectionIds.add(sectionId)) { "页面 $pageId 的分组 ID 重复：$sectionId" }

                val cardinality = SectionCardinality.fromWire(
                    section.optString("cardinality", "one")
                )
                // A blank relationId defaults to "pageId.sectionId", for example "p1.s1"; that
                // default must still pass stableId, so a 60-character page id with a 10-character
                // section id gives 71 characters and fails.
                val relationId = section.optString("relationId").trim()
                    .ifBlank { "$pageId.$sectionId" }
                require(stableId.matches(relationId)) { "分组 $sectionId 的 relationId 不合法" }

                val record = section.optJSONObject("record")?.let { value ->
                    val variantJson = value.optJSONObject("variantSelector")
                    val variantSelector = variantJson?.let { selector ->
                        RecordVariantSelector(
                            fieldId = selector.requiredId("fieldId"),
                            searchPlaceholder = selector.optString(
                                "searchPlaceholder",
                                "搜索调查对象"
                            ),
                            commonFieldIds = selector.optJSONArray("commonFieldIds")
                                ?.strings()
                                .orEmpty(),
                            summaryFieldIds = selector.optJSONArray("summaryFieldIds")
                                ?.strings()
                                .orEmpty(),
                            variants = selector.requiredArray("variants").objects().map { variant ->
                                val defaultValuesJson = variant.optJSONObject("defaults")
                                // Default values are read with getString, keyed by field id; they
                                // are checked against the section's fields further down.
                                val defaults = buildMap {
                                    defaultValuesJson?.keys()?.forEach { key ->
                                        put(key, defaultValuesJson.getString(key))
                                    }
                                }

                                // A blank or missing group falls back to the same default label.
                                RecordVariant(
                                    value = variant.requiredId("value"),
                                    label = variant.requiredString("label"),
                                    group = variant.optString("group", "其他").ifBlank { "其他" },
                                    fieldIds = variant.requiredArray("fieldIds").strings(),
                                    defaults = defaults
                                )
                            }
                        )
                    }

                    RecordConfiguration(
                        id = value.requiredId("id"),
                        label = value.requiredString("label"),
                        addLabel = value.requiredString("addLabel"),
                        order = RecordOrder.fromWire(
                            value.optString("order", "created_asc")
                        ),
                        variantSelector = variantSelector
                    )
                }

                // One-to-many sections must define a record; other cardinalities may still carry
                // one.
                require(cardinality != SectionCardinality.MANY || record != null) {
                    "一对多分组 $sectionId 必须配置 record"
                }

                val fields = section.parseFields(pageId, sectionId)
                // A section-level number field id is optional, but when present it must be a
                // stable id naming a TEXT or NUMBER field in this same section.
                val numberFieldId = section.optString("numberFieldId").trim().takeIf(String::isNotEmpty)
                if (numberFieldId != null) {
                    require(stableId.matches(numberFieldId)) {
                        "模板编号配置无效，请联系模板管理员"
                    }
                    require(
                        fields.any {
                            it.id == numberFieldId &&
                                it.type in setOf(FieldType.TEXT, FieldType.NUMBER)
                        }
                    ) {
                        "模板编号字段缺失或类型无效，请联系模板管理员"
                    }
                }
                // A variant selector is valid only on a one-to-many section, and every field it
                // names must belong to this section.
                record?.variantSelector?.let { selector ->
                    require(cardinality == SectionCardinality.MANY) {
                        "按调查对象区分录入项只适用于一对多分组 $sectionId"
                    }
                    val fieldIds = fields.map(FieldDefinition::id).toSet()
                    require(selector.fieldId in fieldIds) {
                        "一对多分组 $sectionId 的对象类型字段不存在"
                    }
                    require((selector.commonFieldIds + selector.summaryFieldIds).all(fieldIds::contains)) {
                        "一对多分组 $sectionId 的对象类型规则引用了不存在的字段"
                    }
                    require(selector.variants.isNotEmpty()) {
                        "一对多分组 $sectionId 至少配置一个对象类型"
                    }
                    /**
                     * Variant values must be distinct: comparing the size of the value set with
                     * the list size catches any repeat.
                     */
                    require(selector.variants.map(RecordVariant::value).toSet().size == selector.variants.size) {
                        "一对多分组 $sectionId 的对象类型值重复"
                    }
                    /**
                     * Each variant may only list or prefill fields of this section; a default key
                     * for an unknown field is rejected like an unknown field id.
                     */
                    selector.variants.forEach { variant ->
                        require((variant.fieldIds + variant.defaults.keys).all(fieldIds::contains)) {
                            "对象类型 ${variant.label} 引用了不存在的字段"
                        }
                    }
                }

                FormSection(
                    id = sectionId,
                    title = section.requiredString("title"),
                    relationId = relationId,
                    cardinality = cardinality,
                    record = record,
                    fields = fields,
                    numberFieldId = numberFieldId
                )
            }
        }.orEmpty()

    /**
     * Fields are required and non-empty for each parsed section; the emptiness check runs on the
     * mapped list in the trailing also.
     */
    private fun JSONObject.parseFields(pageId:String,sectionId:String):List<FieldDefinition> =
        run{
            val fieldIds = hashSetOf<String>()
            requiredArray("fields").objects().map { field ->
                val fieldId = field.requiredId("id")
                // Field ids are unique per section; the same id in another section is allowed.
                require(fieldIds.add(fieldId)) { "页面 $pageId 的分组 $sectionId 字段 ID 重复：$fieldId" }

                val type = FieldType.fromWire(field.requiredString("type"))
                val options = field.optJSONArray("options")
                    ?.objects()
                    ?.map { option ->
                        FieldOption(
                            value = option.requiredString("value"),
                            label = option.requiredString("label")
                        )
                    }
                    .orEmpty()

                // Single-choice fields need at least one option; other types may have options that
                // are simply carried along.
                require(type != FieldType.SINGLE_CHOICE || options.isNotEmpty()) {
                    "单选字段 $fieldId 必须配置选项"
                }

                val media = field.optJSONObject("media")?.parseMedia()
                require(type !in setOf(FieldType.PHOTO, FieldType.ATTACHMENT) || media != null) {
                    "媒体字段 $fieldId 必须配置 media"
                }

                val defaultSource = field.optString("defaultSource", "manual")
                val defaultValue = field.optString("defaultValue")
                val inputMode = field.optString("inputMode")
                // When readOnly is present it must be a real JSON boolean; a string such as "true"
                // is rejected even though optBoolean would accept it.
                require(!field.has("readOnly") || field.get("readOnly") is Boolean) {
                    "字段只读设置无效"
                }
                // Only these seven automatic-fill sources are accepted, and "manual" is assumed
                // when the key is absent.
                require(
                    defaultSource in setOf(
                        "manual",
                        "fixed",
                        "today",
                        "previous",
                        "houseId",
                        "recordNumber",
                        "measurement"
                    )
                ) { "${field.optString("label")}的自动填写方式不支持" }

                // A default value is allowed only for the "fixed" source, and "fixed" may still
                // have an empty value.
                require(defaultSource == "fixed" || defaultValue.isEmpty()) {
                    "只有固定值字段可以配置默认内容"
                }
                // The only input mode is "date", and only on TEXT fields; "today" in turn requires
                // that date mode.
                require(inputMode.isEmpty() || (inputMode == "date" && type == FieldType.TEXT)) {
                    "日期填写方式仅用于文本字段"
                }
                require(defaultSource != "today" || inputMode == "date") {
                    "当天日期字段需要日期填写方式"
                }
                // Photo and attachment fields must be purely manual, with no default value and no
                // input mode.
                require(
                    type !in setOf(FieldType.PHOTO, FieldType.ATTACHMENT) ||
                        (defaultSource == "manual" && defaultValue.isEmpty() && inputMode.isEmpty())
                ) {
                    "照片和附件不能配置自动填写"
                }

                // A non-empty fixed value must fit its field: numbers must parse as BigDecimal
                // ("12.5" passes, "abc" fails), single-choice values must equal an option value
                // rather than a label, and date-mode values must pass FormRuleEvaluator.validDate.
                if (defaultSource == "fixed" && defaultValue.isNotEmpty()) {
                    require(
                        type != FieldType.NUMBER || defaultValue.toBigDecimalOrNull() != null
                    ) { "固定值应填写数字" }
                    require(
                        type != FieldType.SINGLE_CHOICE ||
                            options.any { it.value == defaultValue }
                    ) { "固定值应从配置选项中选择" }
                    require(inputMode != "date" || FormRuleEvaluator.validDate(defaultValue)) {
                        "固定值应填写有效日期"
                    }
                }

                FieldDefinition(
                    id = fieldId,
                    label = field.requiredString("label"),
                    type = type,
                    required = field.optBoolean("required", false),
                    placeholder = field.optString("placeholder"),
                    unit = field.optString("unit"),
                    formWidth = FormWidth.fromWire(field.optString("formWidth", "auto")),
                    options = options,
                    media = media,
                    defaultSource = defaultSource,
                    defaultValue = defaultValue,
                    requiredWhen = field.optString("requiredWhen"),
                    visibleWhen = field.optString("visibleWhen"),
                    readOnly = field.optBoolean("readOnly"),
                    inputMode = inputMode
                )
            }
        }.also{require(it.isNotEmpty()){"表单分组 $sectionId 不能为空"}}

    /**
     * Counts must satisfy 0 ≤ min ≤ max with max in 1..100; min 2 with max 1, or max 0, are
     * refused.
     */
    private fun JSONObject.parseMedia():MediaConfiguration{
        val minCount=requiredInt("minCount")
        val maxCount=requiredInt("maxCount")
        if(minCount !in 0..100 || maxCount !in 1..100 || minCount>maxCount) throw IllegalArgumentException("媒体数量范围不合法")
        // The relation target is mandatory; its page and section are only checked to exist later
        // in validateRelations.
        val relationSource=optJSONObject("relationTarget") ?: throw IllegalStateException("媒体字段缺少 relationTarget")
        val requiredCapture=optBoolean("requiredCapture",false)
        val categories=requiredArray("categories").strings()
        // Categories must be non-empty, distinct and stable ids; ["a1","a1"] fails the
        // distinctness check.
        if(categories.isEmpty() || categories.toSet().size!=categories.size) throw IllegalArgumentException("媒体分类不能为空或重复")
        categories.forEach{require(stableId.matches(it)){"媒体分类 ID 不合法：$it"}}
        // An empty recordRelationId becomes null, meaning no record-level relation; a non-empty
        // one must be a stable id.
        val relation=RelationTarget(
            pageId=relationSource.requiredId("pageId"),
            sectionId=relationSource.requiredId("sectionId"),
            recordRelationId=relationSource.optString("recordRelationId").trim().takeIf{it.isNotEmpty()}?.also{require(stableId.matches(it)){"媒体记录关系 ID 不合法：$it"}}
        )
        return MediaConfiguration(minCount,maxCount,requiredCapture,categories,relation)
    }

    /**
     * Tools at map level and per layer must come from the client whitelist and have no repeats.
     */
    private fun JSONObject.parseMap():MapConfiguration{
        val tools=requiredArray("tools").strings()
        validateMapTools(tools)
        // Layer ids are unique within one map; the links below are checked against these layers
        // later in validateRelations.
        val layers=hashSetOf<String>().let{identifiers->
            requiredArray("layers").objects().map{layer->
                val id=layer.requiredId("id")
                require(identifiers.add(id)){"地图图层 ID 重复：$id"}
                val geometry=layer.requiredArray("geometryTypes").strings()
                require(geometry.isNotEmpty() && geometry.all{it in geometryTypes}){"图层 $id 的几何类型不受支持"}
                val title=layer.requiredString("title")
                val sourceRef=layer.requiredId("sourceRef")
                val mode=layer.requiredString("mode")
                // Layer mode is limited to "readonly" or "editable".
                require(mode in setOf("readonly","editable")){"图层 $id 模式不受支持"}
                val layerTools=layer.requiredArray("tools").strings()
                validateMapTools(layerTools)
                MapLayerDefinition(id,title,sourceRef,mode,geometry,layerTools)
            }
        }
        require(layers.isNotEmpty()){"地图至少需要一个图层"}
        // Links only have their format checked here; their layer, target section and relation id
        // are resolved in validateRelations.
        val links=requiredArray("links").objects().map{link->
            SpatialRecordLink(
                layerId=link.requiredId("layerId"),
                pageId=link.requiredId("pageId"),
                sectionId=link.requiredId("sectionId"),
                recordRelationId=link.optString("recordRelationId").trim().takeIf{it.isNotEmpty()}?.also{require(stableId.matches(it)){"地图记录关系 ID 不合法：$it"}}
            )
        }
        return MapConfiguration(tools,layers,links)
    }

    /**
     * Title and texts must be objects, and every text entry must be non-blank.
     */
    private fun parseWorkspace(value:JSONObject):WorkspaceConfiguration{
        val title=value.optJSONObject("title") ?: throw IllegalStateException("workspace 缺少 title")
        val texts=value.optJSONObject("texts") ?: throw IllegalStateException("workspace 缺少 texts")
        // Menu actions are compared after fromWire conversion, so the duplicate check applies to
        // the parsed actions.
        return WorkspaceConfiguration(
            title=WorkspaceTitle(title.requiredString("softwareTitle"),title.requiredString("projectTitle"),title.requiredString("objectLabel")),
            texts=WorkspaceTexts(texts.requiredString("listTitle"),texts.requiredString("searchPlaceholder"),texts.requiredString("newProjectLabel"),texts.requiredString("emptyText")),
            projectMenu=value.requiredArray("projectMenu").strings().map(ProjectMenuAction::fromWire).also{require(it.toSet().size==it.size){"项目菜单动作不能重复"}}
        )
    }

    /**
     * Public because callers may read the file slots from source JSON on their own; a missing
     * "templateFiles" object throws, while each slot inside it is optional and yields null when
     * absent.
     */
    fun parseTemplateFiles(source:JSONObject):TemplateFileSlots{
        val files=source.getJSONObject("templateFiles")
        fun JSONObject.file(key:String,kind:TemplateFileRole):TemplateFileReference?{
            val value=optJSONObject(key) ?: return null
            val digest=value.requiredString("sha256")
            val fileName=value.requiredString("fileName")
            // The asset id must be the same 64-character lowercase hex digest as sha256.
            require(DIGEST.matches(digest) && value.getString("assetId")==digest){"模板资源身份无效"}
            // The file name must be a bare name with no directory part and no backslash, and it
            // must end, ignoring case, with the extension of its role.
            require(fileName==File(fileName).name && !fileName.contains('\\') && fileName.lowercase().endsWith(kind.extension)){"模板资源名称无效"}
            val size=value.getLong("sizeBytes")
            // Size must be positive and no larger than MAX_TEMPLATE_FILE_BYTES; 0 is rejected.
            require(size in 1..MAX_TEMPLATE_FILE_BYTES){"模板资源大小无效"}
            val url=value.requiredString("downloadUrl")
            // The download URL must sit under the asset path for this exact digest.
            require(url.startsWith("/api/v1/anyfield/template-assets/$digest/")){"模板资源下载地址无效"}
            require(value.getString("kind")==kind.wireValue){"模板资源类型不一致"}
            return TemplateFileReference(kind,digest,fileName,value.getLong("sizeBytes"),digest,url)
        }
        return TemplateFileSlots(
            configuration=files.file("configuration",TemplateFileRole.CONFIGURATION),
            drawingFrame=files.file("drawingFrame",TemplateFileRole.DRAWING_FRAME)
        )
    }

    /**
     * Checks cross-page references after all pages are parsed, because media and map links may
     * point to sections on other pages.
     */
    private fun validateRelations(pages:List<TemplatePage>){
        fun target(pageId:String,sectionId:String):FormSection{
            // target takes the first page and section with matching ids and throws if either is
            // missing.
            val page=pages.firstOrNull{it.id==pageId} ?: throw IllegalStateException("关联的调查页面不存在：$pageId")
            return page.sections.firstOrNull{it.id==sectionId} ?: throw IllegalStateException("关联的调查分组不存在：$pageId/$sectionId")
        }
        pages.forEach{page->
            page.sections.flatMap{it.fields}.mapNotNull{it.media?.relationTarget}.forEach{relation->
                val section=target(relation.pageId,relation.sectionId)
                // A media relation that names a record relation must use the target section's
                // effective relationId, which may be the "pageId.sectionId" default.
                require(relation.recordRelationId==null || relation.recordRelationId==section.relationId){"媒体记录关系与目标分组不一致：${relation.recordRelationId}"}
            }
            page.map?.links.orEmpty().forEach{link->
                require(page.map?.layers?.any{it.id==link.layerId}==true){"地图关联的图层不存在：${link.layerId}"}
                val section=target(link.pageId,link.sectionId)
                require(link.recordRelationId==null || link.recordRelationId==section.relationId){"地图记录关系与目标分组不一致：${link.recordRelationId}"}
            }
        }
    }

    // Each level must match exactly one entry; duplicates count as missing.
    private fun findField(pages:List<TemplatePage>,reference:FieldReference):FieldDefinition=
        pages.singleOrNull{it.id==reference.pageId}?.sections?.singleOrNull{it.id==reference.sectionId}?.fields?.singleOrNull{it.id==reference.fieldId}
            ?: throw IllegalStateException("调查对象引用的字段不存在")

    /**
     * Each entry needs a pageId, sectionId and fieldId that are stable ids; whether the field
     * exists is checked by the caller.
     */
    private fun JSONObject.parseRefs(name:String)=requiredArray(name).objects().map{FieldReference(it.requiredId("pageId"),it.requiredId("sectionId"),it.requiredId("fieldId"))}
    private fun validateMapTools(values:List<String>){require(values.all{it in mapTools}){"地图工具不在客户端白名单中"};require(values.toSet().size==values.size){"地图工具不能重复"}}
    /**
     * Values are trimmed before the emptiness check, so whitespace-only text counts as missing and
     * stored values never carry surrounding spaces.
     */
    private fun JSONObject.requiredString(name:String)=optString(name).trim().also{require(it.isNotEmpty()){"缺少字段：$name"}}
    private fun JSONObject.requiredId(name:String)=requiredString(name).also{require(stableId.matches(it)){"$name 不是稳定 ID：$it"}}
    private fun JSONObject.requiredArray(name:String)=optJSONArray(name) ?: throw IllegalStateException("缺少数组：$name")
    /**
     * A missing key or explicit null fails with a clear message instead of an org.json error.
     */
    private fun JSONObject.requiredInt(name:String)=if(has(name)&&!isNull(name)) getInt(name) else throw IllegalStateException("缺少整数：$name")
    /**
     * Error positions are 1-based, so the first bad element is reported as item 1.
     */
    private fun JSONArray.objects()=List(length()){optJSONObject(it) ?: throw IllegalStateException("数组第 ${it+1} 项不是对象")}
    /**
     * Each string is trimmed and must be non-empty; blank entries fail rather than being skipped.
     */
    private fun JSONArray.strings()=List(length()){optString(it).trim().also{value->require(value.isNotEmpty()){"数组第 ${it+1} 项不能为空"}}}
    /**
     * Initialized with the object before any method can run, so declaring it last does not affect
     * its use in parse or parseTemplateFiles.
     */
    private val DIGEST=Regex("^[a-f0-9]{64}$")
}
